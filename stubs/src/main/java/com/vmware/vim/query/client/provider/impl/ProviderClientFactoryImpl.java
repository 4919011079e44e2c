// Stand-in: factory of inventory-service provider clients (query client library).
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.ProviderClientFactory;

import java.net.URI;

public class ProviderClientFactoryImpl implements ProviderClientFactory {
   @Override
   public ProviderClient createClient(URI url, ClientFactory.Configuration configuration) {
      if (url == null) {
         throw new IllegalArgumentException("url");
      }
      return new ProviderClientImpl(url, configuration);
   }
}
