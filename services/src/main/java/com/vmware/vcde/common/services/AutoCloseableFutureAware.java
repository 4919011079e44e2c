package com.vmware.vcde.common.services;

import java.util.concurrent.Future;

/**
 *  This interface should be implemented by a class which should delegate register
 *  future responsibilities to the {@link AutoCloseableFutureCallback}. It mainly
 *  consists of the action to be done on the final close of the handler.
 *
 */
public interface AutoCloseableFutureAware extends AutoCloseable {
   /**
    * Register a future. It should delegate registration to the autoCloseableFutureCallback.
    * @param future Future to be registered.
    */
   void registerFuture(Future<?> future);

   /**
    * Clean up actions which will be invoked the later than the client close triggers it
    */
   void doClose();
}
