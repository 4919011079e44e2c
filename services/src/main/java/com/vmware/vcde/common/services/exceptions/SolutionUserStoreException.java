/*
 * Unchecked exception for solution user store failures; each constructor passes its optional
 * message and cause unchanged to RuntimeException, so no throws clause is needed.
 */
package com.vmware.vcde.common.services.exceptions;

/**
 * Solution user store exception
 *
 */
public class SolutionUserStoreException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SolutionUserStoreException() {

   }

   public SolutionUserStoreException(Throwable e) {
      super(e);
   }

   public SolutionUserStoreException(String message, Throwable e) {
      super(message, e);
   }

   public SolutionUserStoreException(String message) {
      super(message);
   }
}
