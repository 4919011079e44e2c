/*
 * Unchecked, so callers need not declare it; built from a message or from a cause, in which case
 * the cause's text becomes the message.
 */
package com.vmware.vcde.common.services.authorization;

/**
 * Exception for failures to get an authorization client.
 */
public class AuthorizationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public AuthorizationException(String message) {
      super(message);
   }

   public AuthorizationException(Throwable e) {
      super(e);
   }
}
