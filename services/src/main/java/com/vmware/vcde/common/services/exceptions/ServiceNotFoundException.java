/*
 * Keeps LookupException's two constructors and adds no state; a caller that must tell a missing
 * service apart catches this type before LookupException.
 */
package com.vmware.vcde.common.services.exceptions;

/**
 * Exception for scenarios, when no service of a type is registered in the lookup service: a lookup
 * that failed, so callers of the lookup that take LookupException take this too.
 */
public class ServiceNotFoundException extends LookupException {

   private static final long serialVersionUID = 1L;

   public ServiceNotFoundException(String message) {
      super(message);
   }

   public ServiceNotFoundException(String message, Throwable e) {
      super(message, e);
   }
}
