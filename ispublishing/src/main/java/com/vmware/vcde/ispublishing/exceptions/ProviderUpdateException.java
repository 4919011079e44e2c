package com.vmware.vcde.ispublishing.exceptions;

/**
 * Thrown when there is a failure to update provider configuration for Inventory Service.
 */
public class ProviderUpdateException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * Also thrown by the authorization calls, which ends the current permission batch.
    */
   public ProviderUpdateException(Throwable cause, String providerId) {
      super(String.format("Error encountered while updating configuration for provider \"%s\" in Inventory Service.", providerId), cause);
   }

}
