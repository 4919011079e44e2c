package com.vmware.vcde.ispublishing.exceptions;

/**
 * Thrown when there is a failure to retrieve provider configuration from Inventory Service.
 */
public class ProviderConfigRetrievalException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * For a failed bulk retrieval of every provider's configuration.
    */
   public ProviderConfigRetrievalException(Throwable cause) {
      super("Error encountered while retrieving all provider configuration from Inventory Service.", cause);
   }

   /**
    * For a failed retrieval of a single provider's configuration, named in the message.
    */
   public ProviderConfigRetrievalException(Throwable cause, String providerId) {
      super(String.format("Error encountered while retrieving configuration for provider \"%s\" from Inventory Service.", providerId), cause);
   }

}
