package com.vmware.vcde.common.services.exceptions;

/**
 * TokenProviderException to be defined gradually based on various exceptions
 * between VcDE and token provider
 */
public class TokenProviderException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * Unchecked. CloudLookupManager catches this type to decide whether a remote vCenter Server
    * accepts the act-as token.
    */
   public TokenProviderException() {}

   public TokenProviderException(Throwable e) {
      super(e);
   }

   public TokenProviderException(String message, Throwable e) {
      super(message, e);
   }

   public TokenProviderException(String message) {
      super(message);
   }
}
