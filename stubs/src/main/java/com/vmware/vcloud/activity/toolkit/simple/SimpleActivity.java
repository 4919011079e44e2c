// Stand-in: the activity base class of the activity toolkit (no registry serves it).
package com.vmware.vcloud.activity.toolkit.simple;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * An activity run in phases by the SimpleActivityExecutor: {@link #phaseBegin()} first, then
 * each phase a phase returns (recorded with {@link Phases#of}), once every future registered
 * with {@link #registerFuture} is done, until a phase returns one of the finish(..) phases.
 *
 * @param <T> the result type of the activity
 */
public abstract class SimpleActivity<T> {
   private final String id;
   private final String resourceId;
   private final Map<String, ListenableFuture<?>> futures = new LinkedHashMap<>();
   private final Map<String, Object> hookState = new ConcurrentHashMap<>();

   protected SimpleActivity() {
      this(null, null);
   }

   /**
    * @param id the activity's id
    * @param resourceId the resource the activity works on
    */
   protected SimpleActivity(String id, String resourceId) {
      this.id = id;
      this.resourceId = resourceId;
   }

   public String getId() {
      return id;
   }

   public String getResourceId() {
      return resourceId;
   }

   /** The first phase. */
   public abstract Phase phaseBegin();

   /** Ends the activity without a value. */
   protected Phase finish() {
      return Phase.finished(null, null);
   }

   /** Ends the activity with its result. */
   protected Phase finish(T result) {
      return Phase.finished(result, null);
   }

   /** Ends the activity with an error: its future fails with it. */
   protected Phase finish(Throwable error) {
      return Phase.finished(null, error);
   }

   /** The next phase runs only when this future (and every other registered one) is done. */
   protected void registerFuture(String key, Future<?> future) {
      ListenableFuture<?> listenable = future instanceof ListenableFuture
            ? (ListenableFuture<?>) future
            : JdkFutureAdapters.listenInPoolThread(future);
      synchronized (futures) {
         futures.put(key, listenable);
      }
   }

   /**
    * @return the value of the done future registered under the key
    * @throws ExecutionException when the future failed (its cause is the failure)
    */
   @SuppressWarnings("unchecked")
   protected <R> R getFutureResult(String key) throws ExecutionException {
      ListenableFuture<?> future;
      synchronized (futures) {
         future = futures.get(key);
      }
      if (future == null) {
         throw new IllegalArgumentException("No future registered under " + key);
      }
      return (R) Futures.getDone(future);
   }

   /** Hooks of the executor keep their state of this activity here. */
   public void setHookState(String key, Object value) {
      hookState.put(key, value);
   }

   public Object getHookState(String key) {
      return hookState.get(key);
   }

   /** The registered futures that are not done yet. */
   List<ListenableFuture<?>> pendingFutures() {
      List<ListenableFuture<?>> pending = new ArrayList<>();
      synchronized (futures) {
         for (ListenableFuture<?> future : futures.values()) {
            if (!future.isDone()) {
               pending.add(future);
            }
         }
      }
      return pending;
   }
}
