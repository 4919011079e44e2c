/*
 * Runs an activity's own validation before it executes and turns any validation failure into a
 * rejection. beforeActivity first calls validate for SimpleActivityValidator implementers. For
 * SimpleActivityAsyncValidator implementers it then returns a future that mirrors the outcome of
 * validateAsync. An activity that implements neither gets null.
 */
package com.vmware.vcde.common.services.validations;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vcloud.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.ActivityHookParameters;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityHookAdapter;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.Future;

public class SimpleActivityValidationHook extends SimpleActivityHookAdapter {

	private static final Logger logger = LoggerHelper.getLogger(SimpleActivityValidationHook.class.getName());
	
	@Override
	public <T> Future<?> beforeActivity(final SimpleActivity<T> activity)
			throws RejectedActivityExecutionException {
		// The synchronous check runs first, so if it throws, the asynchronous check never starts.
		// Exceptions that are not already rejections are wrapped in one, so callers see a single
		// exception type.
		if (activity instanceof SimpleActivityValidator) {
			try {
				((SimpleActivityValidator) activity).validate();
			} catch (Exception e) {
				if (e instanceof RejectedActivityExecutionException) {
					throw (RejectedActivityExecutionException) e;
				} else {
					throw new RejectedActivityExecutionException(e);
				}
			}
		}
		if (activity instanceof SimpleActivityAsyncValidator) {
			try {
				// Returned instead of the validator's own future, so the rejection hook state is
				// set on the activity before anyone waiting on this future sees the failure.
				final SettableFuture<Void> resultFuture = SettableFuture.create();
			    ListenableFuture<Void> future = ((SimpleActivityAsyncValidator) activity).validateAsync();
			    
			    // Add callback to capture exception and avoid running activity
			    Futures.addCallback(future,
			    		new FutureCallback<Void>() {

							@Override
							public void onSuccess(Void result) {
								resultFuture.set(result);
							}

							@Override
							public void onFailure(Throwable t) {
								activity.setHookState(ActivityHookParameters.HOOK_ERROR_ACTIVITY_REJECTED.toString(), t);
								logger.debug("Validation error {0} for activity {1}", t.getMessage(), activity.getClass());
								resultFuture.setException(t);
							}
			    			
			    		}
			    		);
			    return resultFuture;
			} catch (Exception e) {
				if (e instanceof RejectedActivityExecutionException) {
					throw (RejectedActivityExecutionException) e;
				} else {
					throw new RejectedActivityExecutionException(e);
				}
			}
		
		}
		return null;
	}

}
