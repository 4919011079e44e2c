/*
 * Unchecked, built from a message alone or a message and its cause; ServiceNotFoundException
 * extends it.
 */
package com.vmware.vcde.common.services.exceptions;

/**
 * Exception for failures of the lookup service or of a lookup in it.
 */
public class LookupException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public LookupException(String message) {
      super(message);
   }

   public LookupException(String message, Throwable e) {
      super(message, e);
   }
}
