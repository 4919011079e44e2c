// Stand-in: vmomi client configuration, holding the HTTP settings of a client.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.HttpClientConfigurationImpl;

public interface HttpClientConfiguration {

   HttpConfiguration getHttpConfiguration();

   void setHttpConfiguration(HttpConfiguration httpConfiguration);

   final class Factory {
      private Factory() {
      }

      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfigurationImpl();
      }
   }
}
