/*
 * Wraps a failure to unregister a provider from the Inventory Service in an unchecked exception
 * that keeps the original cause. The message quotes the provider id, plus the service URL with the
 * three-argument constructor.
 */
package com.vmware.vcde.ispublishing.exceptions;

/**
 * Thrown when there is a failure to Unregister a provider with Inventory Service.
 */
public class FailedToUnregisterProviderException extends RuntimeException {


   private static final long serialVersionUID = 1L;

   public FailedToUnregisterProviderException(Throwable cause, String providerId, String inventoryServiceUrl) {
      super(String.format("Error while unregistering provider \"%s\" from Inventory Service at \"%s\"", providerId, inventoryServiceUrl), cause);
   }

   public FailedToUnregisterProviderException(Throwable cause, String providerId) {
      super(String.format("Error while unregistering provider \"%s\" from Inventory Service", providerId), cause);
   }
}
