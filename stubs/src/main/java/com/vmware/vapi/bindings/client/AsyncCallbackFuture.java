// Stand-in: vAPI bindings class of the management platform (no registry serves it).
package com.vmware.vapi.bindings.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A callback that is also a future: onResult completes it with the result, onError completes
 * it exceptionally (get() then throws an ExecutionException whose cause is the error).
 */
public class AsyncCallbackFuture<T> extends AsyncCallback<T> implements ListenableFuture<T> {
   private final SettableFuture<T> future = SettableFuture.create();

   @Override
   public void onResult(T result) {
      future.set(result);
   }

   @Override
   public void onError(RuntimeException error) {
      future.setException(error);
   }

   @Override
   public void addListener(Runnable listener, Executor executor) {
      future.addListener(listener, executor);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return future.cancel(mayInterruptIfRunning);
   }

   @Override
   public boolean isCancelled() {
      return future.isCancelled();
   }

   @Override
   public boolean isDone() {
      return future.isDone();
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return future.get();
   }

   @Override
   public T get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      return future.get(timeout, unit);
   }
}
