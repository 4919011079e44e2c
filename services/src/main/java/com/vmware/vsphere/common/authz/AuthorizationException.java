/*
 * Unchecked and always carries a cause; PermissionValidatorImpl wraps client errors and malformed
 * ids in it.
 */
package com.vmware.vsphere.common.authz;

/**
 * Raised when a permission cannot be checked.
 */
public class AuthorizationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public AuthorizationException(String message, Throwable cause) {
      super(message, cause);
   }
}
