// Stand-in: data-service binding of the inventory service's provider manager. The forms taking
// a future return at once; the result or the fault (NotFoundFault, AlreadyExistsFault, ...) arrives
// through the future.
package com.vmware.vim.binding.dataservice.provider;

import com.vmware.vim.vmomi.core.Future;

public interface ProviderManager {
   ProviderConfiguration[] retrieveAllProviderConfigs();

   void retrieveAllProviderConfigs(Future<ProviderConfiguration[]> result);

   /** The result is null when no provider has the id. */
   void retrieveProviderConfig(String providerUuid, Future<ProviderConfiguration> result);

   void registerProvider(ProviderConfiguration config, Future<Void> result);

   void reconfigureProvider(ProviderConfiguration config, Future<Void> result);

   void unregisterProvider(String providerUuid, Future<Void> result);

   void resetProviderContent(String providerUuid, Future<Void> result);
}
