// Stand-in: settings of a new inventory-service client (query client library).
package com.vmware.vim.query.client;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

public interface ClientFactory {

   /** What a new client is built with. */
   interface Configuration {
      AuthenticationStrategy getAuthenticationStrategy();

      HttpClientConfiguration getClientConfig();

      /** The binding version class the client speaks, or null for the newest. */
      Class<?> getVersion();
   }
}
