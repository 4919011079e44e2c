package com.vmware.vcde.ispublishing;

import com.vmware.vcde.ispublishing.exceptions.FailedToUnregisterProviderException;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;

import java.util.List;

/**
 * Base class for the publishing framework implementations
 */
public interface PublishingFramework {

   /**
    * The product name is the first URN segment of resource ids built by
    * AuthorizationPublishingUtil. Changing it changes those ids.
    */
   public String getProductName();

   /**
    * The pull provider id takes the product name's place in the URN for the principal-only
    * setDefaultAuthorization overload.
    */
   public String getPullProviderId();

   /**
    * Registers a pull provider component. Between each registration,
    * there has to be an unregistration.
    * Suggested pattern is incorporated in following pseudocode:
    *
    * <pre>
    * {@code
    *    void update() {
    *       if (componentExists) {
    *          unregister();
    *       }
    *       if (componentExistsInRegStore) {
    *          unregisterFromStore();
    *       }
    *       registerInStore();
    *       saveAuthz();
    *       register();
    *    }
    * }
    * </pre>
    *
    * @param componentSettings
    */
   void registerPullProviderComponent(PullProviderComponentSettings componentSettings);

   /**
    * Get pull provider component settings within this product
    *
    * @param componentId
    * @return component settings
    */
   PullProviderComponentSettings getPullProviderComponentSettings(String componentId);

   /**
    * Get registered pull provider component ids within this product
    *
    * @return list of component ids
    */
   List<String> getPullProviderComponents();

   /**
    * Unregisters a pull provider component. This is the counter part of the
    * registerComponent API and can only unregister what has been previously
    * registered.
    *
    * @param componentId
    * @throws FailedToUnregisterProviderException
    */
   void unregisterProviderComponent(String componentId)
      throws FailedToUnregisterProviderException;

}
