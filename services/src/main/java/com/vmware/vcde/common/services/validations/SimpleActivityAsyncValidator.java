package com.vmware.vcde.common.services.validations;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * SimpleActivityAsyncValidator can be implemented by @SimpleActivity classes in
 * order to provide validation for the given activity during the before activity
 * hook.
 * Raising {@link RejectedActivityExecutionException} will cause the activity to
 * not be executed.
 */
public interface SimpleActivityAsyncValidator {
   /**
    * Method should implement the asynchronous validation logic for the @SimpleActivity
    * @throws RejectedActivityExecutionException
    */
   public ListenableFuture<Void> validateAsync();
}
