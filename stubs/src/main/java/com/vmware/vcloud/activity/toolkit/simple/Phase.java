// Stand-in: the phase type of the activity toolkit (no registry serves it).
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.Method;

/**
 * What a phase of a SimpleActivity answers: either the next phase to run (a phase method and its
 * arguments, recorded through {@link Phases#of}) or the end of the activity with its result or
 * error (from SimpleActivity.finish).
 */
public final class Phase {
   private final Method method;
   private final Object[] args;
   private final boolean finished;
   private final Object result;
   private final Throwable error;

   private Phase(Method method, Object[] args, boolean finished, Object result, Throwable error) {
      this.method = method;
      this.args = args;
      this.finished = finished;
      this.result = result;
      this.error = error;
   }

   static Phase next(Method method, Object[] args) {
      return new Phase(method, args == null ? new Object[0] : args.clone(), false, null, null);
   }

   static Phase finished(Object result, Throwable error) {
      return new Phase(null, null, true, result, error);
   }

   boolean isFinished() {
      return finished;
   }

   Method getMethod() {
      return method;
   }

   Object[] getArgs() {
      return args.clone();
   }

   Object getResult() {
      return result;
   }

   Throwable getError() {
      return error;
   }

   @Override
   public String toString() {
      return finished ? (error == null ? "finish(" + result + ")" : "finish(" + error + ")")
            : method.getName();
   }
}
