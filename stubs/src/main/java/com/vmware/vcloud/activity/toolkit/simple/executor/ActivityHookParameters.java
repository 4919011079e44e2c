// Stand-in: hook state keys of the activity toolkit (no registry serves it).
package com.vmware.vcloud.activity.toolkit.simple.executor;

/** Keys under which hooks record their state on an activity (SimpleActivity.setHookState). */
public enum ActivityHookParameters {
   /** A hook rejected the activity; the value is the reason (a Throwable). */
   HOOK_ERROR_ACTIVITY_REJECTED
}
