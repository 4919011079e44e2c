/*
 * Unchecked exception for an endpoint that cannot be found; each constructor passes its optional
 * message and cause straight to RuntimeException, so callers need not declare it.
 */
package com.vmware.vcde.common.services.exceptions;

/**
 * Exception for scenarios, when an endpoint is not found
 *
 */
public class EndPointNotFoundException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public EndPointNotFoundException() {

   }

   public EndPointNotFoundException(Throwable e) {
      super(e);
   }

   public EndPointNotFoundException(String message, Throwable e) {
      super(message, e);
   }

   public EndPointNotFoundException(String message) {
      super(message);
   }

}
