/*
 * Wraps a failure to register a provider with the Inventory Service in an unchecked exception that
 * keeps the cause. The message names the provider as "product:provider", adding the service URL
 * and tenant only when the matching constructor is used.
 */
package com.vmware.vcde.ispublishing.exceptions;

/**
 * Thrown when there is a failure to Register a provider with Inventory Service.
 */
public class FailedToRegisterProviderException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public FailedToRegisterProviderException(Throwable cause, String productName, String providerId, String inventoryServiceUrl, String tenant) {
      super(String.format("Error while registering provider \"%s:%s\" with Inventory Service at \"%s\" for tenant \"%s\"", productName, providerId, inventoryServiceUrl, tenant), cause);
   }

   public FailedToRegisterProviderException(Throwable cause, String productName, String providerId, String tenant) {
      super(String.format("Error while registering provider \"%s:%s\" with Inventory Service for tenant \"%s\"", productName, providerId, tenant), cause);
   }

   /**
    * Shortest form, used when neither the service URL nor the tenant is known.
    */
   public FailedToRegisterProviderException(Throwable cause, String productName, String providerId) {
      super(String.format("Error while registering provider \"%s:%s\" with Inventory Service", productName, providerId), cause);
   }

}
