package com.vmware.vcde.util;

import java.util.concurrent.ExecutionException;

/**
 * The ExceptionUtils class contains common methods to retrieve the nested cause
 * of exceptions.
 */
public final class ExceptionUtils {

   /** Prevents instantiation of this utility class. */
   private ExceptionUtils() {
      // Empty private constructor.
   }

   /**
    * Get the direct cause of this instance of ExecutionException.
    *
    * @param e
    *           The exception to get the cause of.
    * @return The cause of this ExecutionException, or the exception itself
    *         if it has no cause.
    */
   public static Throwable unwrap(ExecutionException e) {
      // Only one level is unwrapped. A causeless exception returns itself, so a non-null input
      // never yields null.
      Throwable cause = e.getCause();

      if (cause == null) {
         return e;
      }

      return cause;
   }
}
