// Stand-in: vmomi future whose get() blocks until the call is completed.
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlockingFuture<T> implements Future<T> {
   private final CountDownLatch done = new CountDownLatch(1);
   private volatile T result;
   private volatile Exception fault;
   private volatile boolean cancelled;

   @Override
   public void set(T result) {
      complete(result, null, false);
   }

   @Override
   public void setException(Exception fault) {
      complete(null, fault, false);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return complete(null, null, true);
   }

   private synchronized boolean complete(T result, Exception fault, boolean cancel) {
      if (done.getCount() == 0) {
         return false;
      }
      this.result = result;
      this.fault = fault;
      this.cancelled = cancel;
      done.countDown();
      return true;
   }

   @Override
   public boolean isCancelled() {
      return cancelled;
   }

   @Override
   public boolean isDone() {
      return done.getCount() == 0;
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      done.await();
      return outcome();
   }

   @Override
   public T get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      if (!done.await(timeout, unit)) {
         throw new TimeoutException("No result after " + timeout + " " + unit);
      }
      return outcome();
   }

   private T outcome() throws ExecutionException {
      if (cancelled) {
         throw new CancellationException();
      }
      if (fault != null) {
         throw new ExecutionException(fault);
      }
      return result;
   }
}
