package com.vmware.vcde.ispublishing.exceptions;

/**
 * Thrown when there is a failure to delete the contents of a provider in Inventory Service.
 */
public class ProviderDeleteContentsException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * The message quotes the provider id. The cause is chained so its stack trace is kept.
    */
   public ProviderDeleteContentsException(Throwable cause, String providerId) {
      super(String.format("Error encountered while deleting the contents for provider \"%s\" in Inventory Service.", providerId), cause);
   }

}
