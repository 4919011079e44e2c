/*
 * Builds TLSv1.2 SSLContexts either from a TrustManagerConfigurationService's trust manager or
 * from an Apache HttpClient builder with a TrustStrategy and a key store. The key-store variant
 * falls back to the platform default context when building fails.
 */
package com.vmware.vcde.common.services.ssl;

import com.vmware.vsphere.vcde.trust.TrustManagerConfigurationService;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL specific utility methods.
 */
@SuppressWarnings("deprecation")
public final class SSLUtils {

   protected static final Logger logger = LoggerFactory.getLogger(SSLUtils.class);

   public static SSLContext getSSLContext(TrustManagerConfigurationService trustManagerConfigurationService)
         throws NoSuchAlgorithmException, KeyManagementException {

      // Null key managers and null randomness leave those to the JSSE defaults, so only trust is
      // customised here.
      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      sslContext
            .init(null, new TrustManager[] { trustManagerConfigurationService.getTrustManager() }, null);
      return sslContext;
   }

   public static SSLContext getSSLContextFromTrustManagerConfigurationService(TrustManagerConfigurationService trustManagerConfigurationService,
                                                                              TrustStrategy trustStrategy)
         throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {

      SSLContextBuilder sslContextBuilder = SSLContexts.custom().useProtocol("TLSv1.2")
            .loadTrustMaterial(null, trustStrategy);

      SSLContext sslContext = sslContextBuilder.build();
      // This second init runs on the already built context and supplies the trust manager taken
      // from the service.
      sslContext
            .init(null, new TrustManager[] { trustManagerConfigurationService.getTrustManager() }, null);
      return sslContext;
   }
   public static SSLContext getSSLContextFromKeyStore(KeyStore keystore, TrustStrategy trustStrategy) {
      try {
         return SSLContexts.custom().useProtocol("TLSv1.2").loadTrustMaterial(keystore,
               trustStrategy).build();
      } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
         // Failure is logged only at debug level and the caller receives
         // SSLContexts.createDefault(), so it cannot tell that the custom context was not built.
         logger.debug("Cannot create custom SSLContext from given parameters", e);
         return SSLContexts.createDefault();
      }
   }
}
