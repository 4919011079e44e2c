/*
 * Loads the solution user's private key and certificate from the vSphere key store entry whose
 * alias comes from VsphereCsLibConfig. After construction, init schedules a task that retries the
 * load every five seconds until an entry with both parts is found, then cancels itself. The key
 * and certificate getters also attempt the load on demand and throw ConfigurationException while
 * it has not succeeded. contextInitialized, set at the end of init, gates the load, the owner id
 * and the vpxd user name.
 */
package com.vmware.vcde.common.services.sso.impl;

import com.vmware.af.VmAfClient;
import com.vmware.vcde.common.services.VsphereCsLibConfig;
import com.vmware.vcde.common.services.exceptions.SolutionUserConfigException;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SolutionUserStore;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vsphere.common.authz.ConfigurationException;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class SolutionUserKeyStore implements SolutionUserStore {

   private static final Logger logger = LoggerHelper.getLogger(SolutionUserKeyStore.class);
   private static final String SOLUTION_USER_OWNER_ID = "solution_user.owner_id";
   private static final int INITIALIZE_RETRY_INTERVAL_MS = 5000; // 5 seconds

   /**
    * Becomes true only after both the key and the certificate are loaded, and is never reset.
    */
   private volatile boolean initialized;
   private volatile boolean contextInitialized;
   private final Object lockObj = new Object();
   private ScheduledFuture<?> initTask;

   @Autowired
   private BackgroundExecutorService executor;

   @Autowired
   private ConfigurationService configurationService;

   @Autowired
   private VSphereKeyStore vsphereKeyStore;

   @Autowired
   private VsphereCsLibConfig vsphereCsLibConfig;

   private volatile PrivateKey privateKey;
   private volatile X509Certificate certificate;
   private volatile String vpxdSolutionUserName;

   public SolutionUserKeyStore() {
      initialized = false;
      contextInitialized = false;
   }

   @Override
   public X509Certificate getCertificate() {
      if (checkInitialized()) {
         return certificate;
      }
      throw new ConfigurationException("Solution user key store not initialized.");
   }

   @Override
   public String getOwnerId() {
      // Before init completes, this returns null rather than throwing.
      if (!contextInitialized) {
         return null;
      }
      return configurationService.getString(SOLUTION_USER_OWNER_ID);
   }

   @Override
   public synchronized String getVpxdSolutionUserName() {
      if (!contextInitialized) {
         throw new SolutionUserConfigException("Solution user context is not initialized.");
      }

      if (vpxdSolutionUserName != null) {
         return vpxdSolutionUserName;
      }

      // The local variable shadows the field, which is written only once the name is complete.
      String vpxdSolutionUserName;
      if (configurationService.getBoolean("dev.env", false)) {
         // Updating the format of the owner id to use the real vpxd solution user name.
         String vpxdExtensionUserId = getOwnerId();
         String name = vpxdExtensionUserId.substring(0, vpxdExtensionUserId.indexOf("@"));
         vpxdSolutionUserName = name.replace("vpxd-extension", "vpxd");
      } else {
         // Outside the dev environment, the vpxd user is identified by its machine id.
         String machineId = new VmAfClient("localhost").getMachineID();
         vpxdSolutionUserName = "vpxd-" + machineId;
      }

      this.vpxdSolutionUserName = vpxdSolutionUserName;
      return this.vpxdSolutionUserName;
   }

   @Override
   public PrivateKey getPrivateKey() {
      if (checkInitialized()) {
         return privateKey;
      }
      throw new ConfigurationException("Solution user key store not initialized.");
   }

   @PostConstruct
   public void init() throws Exception {
      // register an initializer that executes every INITIALIZE_RETRY_INTERVAL_MS.
      initTask = executor.scheduleAtFixedRate(
              new Runnable() {
                 @Override
                 public void run() {
                    initialize();
                 }
              },
              0,
              INITIALIZE_RETRY_INTERVAL_MS,
              TimeUnit.MILLISECONDS);

      // The first scheduled run can start before this flag is set and then return at once; the
      // next run five seconds later does the work.
      contextInitialized = true;
   }

   /**
    * Returns quietly on every failure so that the scheduled task or the next getter call tries
    * again.
    */
   private void initialize() {
      if (!contextInitialized) {
         return;
      }

      // Once initialized, no need to do it again
      if (initialized) {
         return;
      }

      synchronized (lockObj) {
         if (initialized) {
            return;
         }

         final String alias = vsphereCsLibConfig.getCertAlias();
         final KeyStore.PrivateKeyEntry entry =
               (KeyStore.PrivateKeyEntry) vsphereKeyStore.getKeyStoreEntry(alias);
         // A missing entry leaves initialized false so that the next run retries.
         if (entry == null) {
            logger.error("entry is NULL, returning", new Object[0]);
            return;
         }

         privateKey = entry.getPrivateKey();
         certificate = (X509Certificate) entry.getCertificate();
         // A partial load keeps whatever was read but leaves initialized false, so the getters
         // still throw.
         if ((privateKey == null) || (certificate == null)) {
            logger.warn("Unable to initialize solution user, alias={0}", new Object[]{alias});
         } else {
            initialized = true;
            // cancel(false) stops future runs without interrupting the current run, which is the
            // one calling cancel when it runs on the scheduler.
            initTask.cancel(false);
            logger.debug("Initialized solution user key, alias={0}", new Object[]{alias});
         }
      }
   }

   /**
    * Called by both key getters. It may block on lockObj while the scheduled task is loading, then
    * reports that task's result.
    */
   private boolean checkInitialized() {
      if (!initialized) {
         // lazy init
         initialize();
      }
      return initialized;
   }

}
