// Stand-in: configuration of a token-service client of the SSO client library: where the service
// is, which certificates to trust, which certificates sign its tokens, the holder-of-key identity.
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

public final class SecurityTokenServiceConfig {

   private final ConnectionConfig connectionConfig;
   private final X509Certificate[] validStsCertificates;
   private final ExecutorService executorService;
   private final HolderOfKeyConfig holderOfKeyConfig;

   /**
    * @param validStsCertificates the certificates that may sign the tokens the service issues
    * @param executorService unused by the in-process stand-in (calls complete synchronously)
    * @param holderOfKeyConfig the identity that signs the requests; null for none
    */
   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig,
         X509Certificate[] validStsCertificates, ExecutorService executorService,
         HolderOfKeyConfig holderOfKeyConfig) {
      this.connectionConfig = connectionConfig;
      this.validStsCertificates = validStsCertificates == null ? new X509Certificate[0]
            : validStsCertificates.clone();
      this.executorService = executorService;
      this.holderOfKeyConfig = holderOfKeyConfig;
   }

   public ConnectionConfig getConnectionConfig() {
      return connectionConfig;
   }

   public X509Certificate[] getValidStsCertificates() {
      return validStsCertificates.clone();
   }

   public HolderOfKeyConfig getHolderOfKeyConfig() {
      return holderOfKeyConfig;
   }

   /** The service URL and the certificates trusted for the (TLS) connection to it. */
   public static final class ConnectionConfig {
      private final URL url;
      private final X509Certificate[] trustedRootCertificates;
      private final String sslProtocol;

      /** @param sslProtocol the TLS protocol name, or null for the default */
      public ConnectionConfig(URL url, X509Certificate[] trustedRootCertificates, String sslProtocol) {
         this.url = url;
         this.trustedRootCertificates = trustedRootCertificates == null ? null
               : trustedRootCertificates.clone();
         this.sslProtocol = sslProtocol;
      }

      public URL getUrl() {
         return url;
      }

      /** @return the trusted certificates, or null when none were given */
      public X509Certificate[] getTrustedRootCertificates() {
         return trustedRootCertificates == null ? null : trustedRootCertificates.clone();
      }
   }

   /** The private key and certificate a holder-of-key requester signs with. */
   public static final class HolderOfKeyConfig {
      private final PrivateKey privateKey;
      private final X509Certificate certificate;
      private final Provider securityProvider;

      /** @param securityProvider the provider for the signatures, or null for the default */
      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate,
            Provider securityProvider) {
         this.privateKey = privateKey;
         this.certificate = certificate;
         this.securityProvider = securityProvider;
      }

      public PrivateKey getPrivateKey() {
         return privateKey;
      }

      public X509Certificate getCertificate() {
         return certificate;
      }
   }
}
