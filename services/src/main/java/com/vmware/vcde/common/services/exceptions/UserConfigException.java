/*
 * Unchecked exception for user configuration found invalid at startup; each constructor passes its
 * optional message and cause unchanged to RuntimeException.
 */
package com.vmware.vcde.common.services.exceptions;

/**
 * Validation exception for users at startup
 *
 */
public class UserConfigException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public UserConfigException() {

   }

   public UserConfigException(Throwable e) {
      super(e);
   }

   public UserConfigException(String message, Throwable e) {
      super(message, e);
   }

   public UserConfigException(String message) {
      super(message);
   }
}
