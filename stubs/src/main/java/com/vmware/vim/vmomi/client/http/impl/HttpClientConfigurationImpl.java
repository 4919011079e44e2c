// Stand-in: vmomi client configuration; holds what was set.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

public class HttpClientConfigurationImpl implements HttpClientConfiguration {
   private volatile HttpConfiguration httpConfiguration;

   @Override
   public HttpConfiguration getHttpConfiguration() {
      return httpConfiguration;
   }

   @Override
   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      this.httpConfiguration = httpConfiguration;
   }
}
