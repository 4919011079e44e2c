/*
 * Unchecked and carries only a message; it has no constructor that takes a cause.
 */
package com.vmware.vsphere.common.authz;

/**
 * Raised when a part the security code needs is not configured (yet).
 */
public class ConfigurationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public ConfigurationException(String message) {
      super(message);
   }
}
