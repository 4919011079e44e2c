// Stand-in: vmomi client HTTP settings (trust store, thumbprint verifier, time limits).
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.security.KeyStore;

public interface HttpConfiguration {

   KeyStore getTrustStore();

   void setTrustStore(KeyStore trustStore);

   ThumbprintVerifier getThumbprintVerifier();

   void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier);

   /** @return the time limit of a call in ms; 0 when unset */
   int getTimeoutMs();

   void setTimeoutMs(int timeoutMs);

   /** @return the time limit of connecting in ms; 0 when unset */
   int getConnectTimeoutMs();

   void setConnectTimeoutMs(int connectTimeoutMs);

   /** @return the most connections open at once; 0 when unset */
   int getMaxConnections();

   void setMaxConnections(int maxConnections);

   final class Factory {
      private Factory() {
      }

      public static HttpConfiguration newInstance() {
         return new HttpConfigurationImpl();
      }
   }
}
