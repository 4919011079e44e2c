/*
 * Unchecked exception for a failure while configuring solution users on vCenter Server; each
 * constructor only passes its optional message and cause on to RuntimeException.
 */
package com.vmware.vcde.common.services.exceptions;

/**
 * Exception type for configuring the solution users on vCenter Server.
 *
 */
public class SolutionUserConfigException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SolutionUserConfigException() {

   }

   public SolutionUserConfigException(Throwable e) {
      super(e);
   }

   public SolutionUserConfigException(String message, Throwable e) {
      super(message, e);
   }

   public SolutionUserConfigException(String message) {
      super(message);
   }
}
