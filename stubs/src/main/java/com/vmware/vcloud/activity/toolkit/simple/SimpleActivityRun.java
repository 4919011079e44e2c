// Stand-in infrastructure of the activity toolkit: one run of one activity, used by
// SimpleActivityExecutor (kept in this package to reach the activity's futures and phases).
package com.vmware.vcloud.activity.toolkit.simple;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityHookAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Runs the hooks' beforeActivity (a hook that throws, or whose future fails, rejects the
 * activity), then phaseBegin(), then each next phase once the activity's registered futures are
 * done, on the executor; completes the result with what finish(..) was given.
 */
public final class SimpleActivityRun<T> {
   private final SimpleActivity<T> activity;
   private final List<SimpleActivityHookAdapter> hooks;
   private final Executor executor;
   private final SettableFuture<T> result = SettableFuture.create();

   public SimpleActivityRun(SimpleActivity<T> activity, List<SimpleActivityHookAdapter> hooks,
         Executor executor) {
      this.activity = activity;
      this.hooks = hooks;
      this.executor = executor;
   }

   public ListenableFuture<T> start() {
      List<ListenableFuture<?>> validations = new ArrayList<>();
      try {
         for (SimpleActivityHookAdapter hook : hooks) {
            Future<?> validation = hook.beforeActivity(activity);
            if (validation != null) {
               validations.add(validation instanceof ListenableFuture
                     ? (ListenableFuture<?>) validation
                     : JdkFutureAdapters.listenInPoolThread(validation));
            }
         }
      } catch (RuntimeException e) {
         result.setException(e);
         return result;
      }
      Futures.whenAllComplete(validations).run(() -> {
         for (ListenableFuture<?> validation : validations) {
            try {
               Futures.getDone(validation);
            } catch (ExecutionException | RuntimeException e) {
               Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
               result.setException(cause instanceof RejectedActivityExecutionException ? cause
                     : new RejectedActivityExecutionException(cause));
               return;
            }
         }
         run(null);
      }, executor);
      return result;
   }

   /** Runs the phase (null: phaseBegin) and goes on with the phase it answers. */
   private void run(Phase phase) {
      Phase next;
      try {
         if (phase == null) {
            next = activity.phaseBegin();
         } else {
            phase.getMethod().setAccessible(true);
            next = (Phase) phase.getMethod().invoke(activity, phase.getArgs());
         }
      } catch (InvocationTargetException e) {
         result.setException(e.getCause());
         return;
      } catch (ReflectiveOperationException | RuntimeException e) {
         result.setException(e);
         return;
      }
      if (next == null) {
         result.setException(new IllegalStateException("A phase of " + activity.getClass().getName()
               + " answered no phase"));
      } else if (next.isFinished()) {
         if (next.getError() != null) {
            result.setException(next.getError());
         } else {
            @SuppressWarnings("unchecked")
            T value = (T) next.getResult();
            result.set(value);
         }
      } else {
         Futures.whenAllComplete(activity.pendingFutures()).run(() -> run(next), executor);
      }
   }
}
