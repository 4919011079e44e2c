package com.vmware.vcde.ispublishing.provider;

import com.vmware.vcde.ispublishing.exceptions.FailedToRegisterProviderException;
import com.vmware.vcde.ispublishing.exceptions.FailedToUnregisterProviderException;
import com.vmware.vcde.ispublishing.exceptions.ProviderConfigRetrievalException;
import com.vmware.vcde.ispublishing.exceptions.ProviderDeleteContentsException;
import com.vmware.vcde.ispublishing.exceptions.ProviderUpdateException;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;

import java.net.URI;
import java.util.List;

/**
 * Inventory Service client used by ProviderRegistrationMonitor. The monitor calls
 * updateProviderConfig first and calls registerPullProvider when that returns false or throws.
 * Only a true return, or a registration that completes without throwing, marks the provider as
 * done.
 */
public interface ProviderRegistrationManager {

   /**
    * Registers a PullProvider with the Inventory Service.
    * 
    * @param productId
    *           {@link String} product id for the provider.
    * @param providerId
    *           {@link String} provider id.
    * @param providerFeedUri
    *           {@link URI} provider feed uri.
    * @param bindingClassesForN2rSubscription
    *           {@link List} of Binding class names that the provider subscribes to N2r.
    * @param pollingSeconds
    *           frequency with which the provider will be polled.
    * @param container
    *           {@link QName} of the root element for the provider.
    * @throws FailedToRegisterProviderException
    *            if the provider could not be registered with the Inventory Service
    */
   public void registerPullProvider(String productId, String providerId,
         URI providerFeedUri, List<String> bindingClassesForN2rSubscription, Long pollingSeconds, QName container)
         throws FailedToRegisterProviderException;

   /**
    * Registers {@code pushProvider} with the Inventory Service.
    * 
    * @param pushProvider
    *           {@link PushProviderSettings} object containing settings to register a push provider with the Inventory
    *           Service.
    * @throws FailedToRegisterProviderException
    *            if the provider could not be registered with the Inventory Service
    */
   public void registerPushProvider(PushProviderSettings pushProvider)
         throws FailedToRegisterProviderException;

   /**
    * Unregisters a provider from the Inventory Service.
    * 
    * @param providerId
    *           {@link String} containing the id of the provider.
    * @throws FailedToUnregisterProviderException
    *            if the provider could not be removed
    */
   public void unregisterProvider(String providerId)
         throws FailedToUnregisterProviderException;

   /**
    * Updates config of the pull provider in the Inventory Service.
    * 
    * @param productName {@link String} containing the product name.
    * @param providerId {@link String} containing the id of the provider.
    * @param providerFeedUri {@link URI} containing the provider feed uri.
    * @param pullIntervalInSeconds {@link Long} containing the pull interval seconds.
    * @param transformRoot {@link QName} containing the transform root.
    * @return {@code true} if the provider config was updated; {@code false} if the provider is not registered.
    * @throws ProviderUpdateException if something is wrong during updating provider config.
    */
   public boolean updateProviderConfig(String productName, String providerId,
           URI providerFeedUri, Long pullIntervalInSeconds,
           QName transformRoot) throws ProviderUpdateException;

   /**
    * Empties a provider from the Inventory Service. A provider is identified by an id.
    * 
    * @param providerId
    *           {@link String} containing the id of the provider.
    * @throws ProviderDeleteContentsException
    *            if the provider could not be deleted
    */
   public void emptyProvider(String providerId)
         throws ProviderDeleteContentsException;

   /**
    * Gets the configuration of a provider. A provider is identified by an id.
    * 
    * @param providerId
    *           {@link String} containing the id of the provider.
    * @return {@link ProviderConfiguration} object configured.
    * @throws ProviderConfigRetrievalException
    *            if error retrieving the provider config
    */
   public ProviderConfiguration getProviderConfig(String providerId)
         throws ProviderConfigRetrievalException;

   /**
    * Gets all the provider configurations.
    * 
    * @return an array of {@link ProviderConfiguration} objects configured.
    * @throws ProviderConfigRetrievalException
    *            if error retrieving the provider configurations
    */
   public ProviderConfiguration[] getAllProviderConfigs()
         throws ProviderConfigRetrievalException;
}
