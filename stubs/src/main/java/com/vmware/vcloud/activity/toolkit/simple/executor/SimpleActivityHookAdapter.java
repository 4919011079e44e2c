// Stand-in: executor hook base class of the activity toolkit (no registry serves it).
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.vmware.vcloud.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.util.concurrent.Future;

/** A hook of the SimpleActivityExecutor; this adapter does nothing. */
public class SimpleActivityHookAdapter {

   /**
    * Runs before the activity's first phase.
    *
    * @return null, or a future the activity waits for; if it fails the activity is rejected
    * @throws RejectedActivityExecutionException to reject the activity at once
    */
   public <T> Future<?> beforeActivity(SimpleActivity<T> activity)
         throws RejectedActivityExecutionException {
      return null;
   }
}
