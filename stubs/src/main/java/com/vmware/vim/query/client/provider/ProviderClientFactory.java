// Stand-in: factory of inventory-service provider clients (query client library).
package com.vmware.vim.query.client.provider;

import com.vmware.vim.query.client.ClientFactory;

import java.net.URI;

public interface ProviderClientFactory {
   /** A client of the inventory service at the URL; it logs in when first used. */
   ProviderClient createClient(URI url, ClientFactory.Configuration configuration);
}
