/*
 * Builds thread pools that share one daemon thread factory: either a fixed-size pool with an
 * unbounded queue, or a bounded pool that refuses tasks once its queue and threads are full.
 */
package com.vmware.vcde.concurrent.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates thread pools of daemon threads whose names start with a prefix.
 */
public final class ExecutorFactory {

   private ExecutorFactory() {
   }

   /**
    * @param prefix the prefix of the thread names
    * @param threads the fixed number of threads
    * @return a pool with an unbounded queue
    */
   public static ThreadPoolExecutor createExecutor(String prefix, int threads) {
      // Core and max are equal, so the keep-alive of 0 never stops a thread, and the unbounded
      // queue never rejects a task for load; tasks just wait while every thread is busy.
      return new ThreadPoolExecutor(threads, threads, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), threadFactory(prefix));
   }

   /**
    * @param prefix the prefix of the thread names
    * @param corePoolSize threads kept when idle
    * @param maxPoolSize the most threads
    * @param keepAliveSecs how long an idle thread above the core size lives
    * @param queueSize the most tasks waiting; more are rejected
    * @return the pool
    */
   public static ThreadPoolExecutor createExecutor(String prefix, int corePoolSize, int maxPoolSize,
         int keepAliveSecs, int queueSize) {
      // Threads above the core start only when the queue is full: with core 2, max 4 and queue 10,
      // tasks 1-2 start threads, tasks 3-12 wait, tasks 13-14 start threads 3 and 4, and task 15
      // throws RejectedExecutionException unless one has finished; a queueSize below 1 throws
      // IllegalArgumentException.
      return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSecs, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(queueSize), threadFactory(prefix));
   }

   private static java.util.concurrent.ThreadFactory threadFactory(String prefix) {
      // A thread's name is the prefix plus a counter from 0, e.g. prefix "io-" gives "io-0",
      // "io-1".
      return new ThreadFactoryBuilder().setNameFormat(prefix + "%d").setDaemon(true).build();
   }
}
