// Stand-in: inventory-service client of a provider (query client library): the service's
// authorization service and client, provider manager, tag manager and query dispatcher.
package com.vmware.vim.query.client.provider;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.provider.ProviderManager;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.QueryDispatcher;

import java.util.Set;

public interface ProviderClient extends Client {
   AuthorizationService getAuthorizationService();

   /** A new authorization client over this client's session; with a cache of every ACL list or none. */
   AuthorizationServiceClient newAuthorizationServiceClient(boolean useCache);

   /**
    * A new authorization client caching the ACL lists of the documents of the given products
    * and providers (everything when both are empty).
    */
   AuthorizationServiceClient newAuthorizationServiceClient(Set<String> products, Set<String> providers);

   ProviderManager getProviderManager();

   TagManager getTagManager();

   QueryDispatcher getQueryDispatcher();
}
