/*
 * Backs the shared background executor with a fixed number of scheduled worker threads that never
 * keep the JVM alive on their own.
 */
package com.vmware.vcde.concurrent.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vmware.vcde.concurrent.BackgroundExecutorService;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Scheduled thread pool of daemon threads named "background-N".
 */
public class BackgroundExecutorServiceImpl extends ScheduledThreadPoolExecutor
      implements BackgroundExecutorService {

   /**
    * @param threads the number of threads of the pool
    */
   public BackgroundExecutorServiceImpl(int threads) {
      // Daemon threads let the JVM exit while tasks are still scheduled; Guava numbers the threads
      // from 0, so the first is "background-0".
      super(threads, new ThreadFactoryBuilder().setNameFormat("background-%d").setDaemon(true).build());
   }
}
