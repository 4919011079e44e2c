/*
 * Closes a delegate only after close() has been called and every registered future has completed.
 * Each registered future is wrapped as a ListenableFuture with this object as its listener, and
 * run() counts completions. Both close() and run() compare that count with the number of
 * registered futures under the object's monitor, so whichever arrives last triggers doClose.
 * Registration is refused once closing has begun.
 */
package com.vmware.vcde.common.services;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * FutureCallback, closes a client handle when:
 * - close is called from the client
 * - there are no outstanding futures waiting for result.
 */
public class AutoCloseableFutureCallback implements Runnable, AutoCloseableFutureAware {
   private static Logger logger = LoggerHelper.getLogger(AutoCloseableFutureCallback.class.getName());

   private final AutoCloseableFutureAware autoCloseable;

   /**
    * Only changed inside synchronized blocks and compared against futures.size(); equality means
    * nothing is outstanding.
    */
   private volatile int countOfCompleteFutures = 0;
   /**
    * Set once by close(); from then on registerFuture throws.
    */
   private boolean closing = false;
   private ListenableFutureFactory listenableFutureFactory;

   // The only reason here is closure control
   private final List<ListenableFuture<?>> futures = new ArrayList<>();

   public AutoCloseableFutureCallback(AutoCloseableFutureAware autoCloseable, ListenableFutureFactory listenableFutureFactory) {
      this.autoCloseable = autoCloseable;
      this.listenableFutureFactory = listenableFutureFactory;
   }

   @Override
   public void close() {
      synchronized (this) {
         closing = true;
         // With no registered futures, 0 equals 0, so close() runs doClose at once.
         if (countOfCompleteFutures == futures.size()) {
            doClose();
         }
      }
   }

   @Override
   public void registerFuture(Future<?> future) {
      synchronized (this) {
         if (closing) {
            throw new IllegalStateException("The handle is closed");
         }

         ListenableFuture<?> listenableFuture = listenableFutureFactory.toListenableFuture(future);
         // On the direct executor the listener runs on the completing thread; an already finished
         // future runs it here, re-entering the lock before the add, harmless since closing is
         // false.
         listenableFuture.addListener(this, MoreExecutors.newDirectExecutorService());
         futures.add(listenableFuture);

         logger.trace("Future registered {0}, futures size: {1}, countOfCompleteFutures {2}",
               future, futures.size(), countOfCompleteFutures);
      }
   }

   @Override
   public void run() {
      synchronized (this) {
         countOfCompleteFutures++;

         logger.trace("Finished future countOfCompleteFutures: {0}, futures size: {1}", countOfCompleteFutures, futures.size());

         // Example: two futures registered, close() after one completes sees 1 != 2; the second
         // completion makes 2 == 2 and closes.
         if (closing && countOfCompleteFutures == futures.size()) {
            doClose();
         }
      }
   }

   @Override
   public void doClose() {
      try {
         // Delegate exceptions are logged at debug and dropped, never reaching close() callers or
         // completing threads.
         autoCloseable.doClose();
      } catch (Exception e) {
         logger.debug(e, "Error in doClose");
      }
   }
}
