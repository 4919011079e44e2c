/*
 * Turns the trust store held by an injected VSphereKeyStore into an X509 trust manager, building a
 * fresh SunX509 factory from the SunJSSE provider on every call. Any failure along the way is
 * logged and yields null instead of an exception.
 */
package com.vmware.vcde.common.services.ssl;

import com.vmware.vsphere.vcde.trust.TrustManagerConfigurationService;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * makes trust manager based on vsphereKeyStore
 *
 */
public class VSphereKeyStoreTrustManagerConfigurationService implements TrustManagerConfigurationService {

   private static final Logger logger = LoggerFactory.getLogger(VSphereKeyStoreTrustManagerConfigurationService.class);
   private static final String ALGORITHM = "SunX509";
   private static final String PROVIDER = "SunJSSE";

   @Autowired
   private VSphereKeyStore vsphereKeyStore;

   @Override
   public X509TrustManager getTrustManager() {
      KeyStore trustStore = vsphereKeyStore.getTrustStore();
      // The trust store is null until VSphereKeyStoreImpl has loaded it, so early calls get null
      // here.
      if (null == trustStore) {
         logger.warn("VSphereKeyStore returned null trustStore.");
         return null;
      }

      TrustManagerFactory tmf;
      try {
         tmf = TrustManagerFactory.getInstance(ALGORITHM, PROVIDER);
      } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
         logger.warn("Cannot get instance of a TrustManagerFactory with {} and {}",
               ALGORITHM, PROVIDER, e);
         return null;
      }

      try {
         // Initialising with the trust store makes its certificates the trust anchors of the
         // managers returned.
         tmf.init(trustStore);
      } catch (KeyStoreException e) {
         logger.warn("Cannot initialize the TrustManagerFactory", e);
         return null;
      }
      TrustManager[] trustManagers = tmf.getTrustManagers();

      if (null == trustManagers) {
         logger.error("TrustManagerFactory returned null while getting TrustManagers");
         return null;
      }

      // Checked only when assertions are enabled; the cast below assumes the first manager is an
      // X509TrustManager.
      assert (trustManagers.length == 1);

      return (X509TrustManager) trustManagers[0];
   }

   /**
    * Always reports strict trust, whatever the key store state.
    */
   public boolean isStrictTrust() {
      return true;
   }
}
