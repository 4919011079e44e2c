/*
 * Loads a key store and a trust store, from VECS by default or from a configured file when the
 * override flag is set, and retries in the background until the load succeeds. init schedules
 * initialize at a fixed rate; a successful load sets the volatile initialized flag and cancels the
 * schedule. Every getter first calls checkInitialized, which may run a load on the caller's
 * thread, and returns null while the stores are still unavailable.
 */
package com.vmware.vcde.common.services.ssl.impl;

import com.vmware.provider.VecsLoadStoreParameter;
import com.vmware.vcde.common.services.VsphereCsLibConfig;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vsphere.common.authz.SslTrustProvider;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Key store and trust store loaded from VECS or, when overridden by configuration, from a file on disk.
 *
 */
public class VSphereKeyStoreImpl implements VSphereKeyStore, SslTrustProvider {
   private static final Logger logger = LoggerHelper.getLogger(VSphereKeyStoreImpl.class.getName());
   /**
    * Set only after both stores load, and read without the lock as the fast path of the
    * double-checked initialize.
    */
   private volatile boolean initialized = false;
   /**
    * Blocks initialize until init has assigned initTask, so the cancel after a successful load
    * always has a task to cancel.
    */
   private volatile boolean contextInitialized=false;
   private volatile KeyStore keyStore;
   private volatile KeyStore trustStore;
   private static final int INITIALIZE_RETRY_INTERVAL_MS = 5000;
   private final Object lockObj = new Object();

   private ScheduledFuture<?> initTask;

   @Autowired
   private BackgroundExecutorService executor;

   @Autowired
   private ConfigurationService configurationService;

   @Autowired
   private VsphereCsLibConfig vsphereCsLibConfig;

   public void init() {
      // The first run starts at once, then every 5000 ms; a run that fires before
      // contextInitialized is set returns early, and the load waits for the next run.
      initTask = executor.scheduleAtFixedRate(new Runnable() {
         @Override
         public void run() {
            initialize();
         }
      }, 0, INITIALIZE_RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
      contextInitialized = true;
   }

   private void initialize(){
      if (!contextInitialized) {
         return;
      }

      if (initialized) {
         return;
      }
      synchronized (lockObj) {
         if (initialized) {
            return;
         }
         FileInputStream keyStoreStream = null;
         FileInputStream trustStoreStream = null;
         String type = DEFAULT_KEYSTORE_TYPE;
         String path=null;
         String passwordString=null;
         char[] password = null;
         try {
            // Without the override the type stays the default VECS type and path and password stay
            // null, so no file is opened.
            if (configurationService.getBoolean(KEYSTORE_OVERRIDE_KEY, false)) {
               type = configurationService.getString(KEYSTORE_TYPE);
               path=configurationService.getString(KEYSTORE_PATH);
               passwordString=configurationService.getString(KEYSTORE_PASSWORD);
            }

            logger.debug("Using keystore config type={0}, path={1}", type,path);

            if (StringUtils.isNotBlank(path)) {
               keyStoreStream = new FileInputStream(path);
               // Two separate streams are opened on the same file because each KeyStore.load
               // consumes its own stream.
               trustStoreStream=new FileInputStream(path);
            }

            if (StringUtils.isNotBlank(passwordString)) {
               password = passwordString.toCharArray();
            }

            keyStore = KeyStore.getInstance(type);
            trustStore = KeyStore.getInstance(type);
            // For the default type both stores come from VECS, the key store from the store named
            // by the configured cert alias; any file streams opened under the override go unused.
            if (type.equals(DEFAULT_KEYSTORE_TYPE)) {
               String storeName=vsphereCsLibConfig.getCertAlias();
               keyStore.load(new VecsLoadStoreParameter(storeName));
               trustStore.load(new VecsLoadStoreParameter(VECS_TRUSTED_ROOTS));
            } else {
               keyStore.load(keyStoreStream, password);
               trustStore.load(trustStoreStream, password);
            }
            initialized = true;
            // Passing false lets a run already in progress finish without being interrupted, and
            // no further runs are scheduled.
            initTask.cancel(false);
            logger.debug("Initialized keystore.");
         } catch (Exception e) {
            logger.warn(e, "Unable to load keystore.");
         } finally {
            if (keyStoreStream!=null){
                try {
                  keyStoreStream.close();
                } catch (IOException e) {
                  logger.error(e, "Exception closing file stream.");
                }
            }
            if (trustStoreStream!=null){
               try {
                  trustStoreStream.close();
               } catch (IOException e) {
                  logger.error(e, "Exception closing file stream.");
               }
            }
         }
      }
   }

   @Override
   public KeyStore getTrustStore(){
      if(!checkInitialized()){
         return null;
      }
      return trustStore;
   }

   @Override
   public KeyStore.Entry getKeyStoreEntry(String alias){
      if(!checkInitialized()){
         return null;
      }
      KeyStore.ProtectionParameter protectionParam = null;
      // The entry password comes from configuration only when the override is set and a password
      // key is present; otherwise a null password is used.
      if (configurationService.getBoolean(KEYSTORE_OVERRIDE_KEY, false) && configurationService.containsKey(KEYSTORE_PASSWORD)) {
         char[] password = configurationService.getString(KEYSTORE_PASSWORD).toCharArray();
         protectionParam = new KeyStore.PasswordProtection(password);
      } else {
         protectionParam = new KeyStore.PasswordProtection(null);
      }

      try {
         return keyStore.getEntry(alias, protectionParam);
      } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
         // Lookup errors, including a wrong password, are logged and returned as null rather than
         // thrown.
         logger.error(e, "Error retrieving key entry for alias {0}", alias);
         return null;
      }
   }

   /**
    * Returning null makes HttpConfigurationUtil.createHttpConfiguration leave the verifier unset.
    */
   @Override
   public ThumbprintVerifier getThumbprintVerifier(){
      // Server certificates are validated against the trust store.
      return null;
   }

   private boolean checkInitialized(){
      if(!initialized){
         // Retries the load on the caller's thread, blocking on lockObj while the background task
         // is loading.
         initialize();
      }
      return initialized;
   }
}
