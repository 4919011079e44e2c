// Stand-in: vmomi client step that checks a client configuration before clients use it.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStoreException;

public class HttpConfigurationCompilerImpl {

   /**
    * Checks the configuration: the HTTP settings are present, the trust store (if any) is loaded,
    * and no limit is negative.
    *
    * @throws IllegalArgumentException naming what is wrong
    */
   public void compile(HttpClientConfiguration clientConfig) {
      HttpConfiguration http = clientConfig == null ? null : clientConfig.getHttpConfiguration();
      if (http == null) {
         throw new IllegalArgumentException("The client configuration has no HTTP configuration");
      }
      if (http.getTrustStore() != null) {
         try {
            http.getTrustStore().size();
         } catch (KeyStoreException e) {
            throw new IllegalArgumentException("The trust store is not loaded", e);
         }
      }
      if (http.getTimeoutMs() < 0 || http.getConnectTimeoutMs() < 0 || http.getMaxConnections() < 0) {
         throw new IllegalArgumentException("Negative limit in " + http);
      }
   }
}
