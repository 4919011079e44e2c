// Stand-in: exception of the activity toolkit (no registry serves it). Unchecked: validators
// throw it from methods that declare nothing.
package com.vmware.vcloud.activity.toolkit.simple;

/** A hook refused to run an activity; the activity's future fails with this exception. */
public class RejectedActivityExecutionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public RejectedActivityExecutionException(Throwable cause) {
      super(cause);
   }
}
