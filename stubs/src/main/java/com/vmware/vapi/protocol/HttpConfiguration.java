// Stand-in: vAPI protocol class of the management platform (no registry serves it).
package com.vmware.vapi.protocol;

import java.security.KeyStore;

/** HTTP settings of a connection: here, the TLS trust store. */
public final class HttpConfiguration {
   private final SslConfiguration sslConfiguration;

   private HttpConfiguration(SslConfiguration sslConfiguration) {
      this.sslConfiguration = sslConfiguration;
   }

   public static class Builder {
      private SslConfiguration sslConfiguration;

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public HttpConfiguration getConfig() {
         return new HttpConfiguration(sslConfiguration);
      }
   }

   /** The trust store the server's certificate is checked against. */
   public static final class SslConfiguration {
      private final KeyStore trustStore;

      private SslConfiguration(KeyStore trustStore) {
         this.trustStore = trustStore;
      }

      public static class Builder {
         private final KeyStore trustStore;

         public Builder(KeyStore trustStore) {
            this.trustStore = trustStore;
         }

         public SslConfiguration getConfig() {
            return new SslConfiguration(trustStore);
         }
      }
   }
}
