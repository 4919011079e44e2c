// Stand-in: future adapter of the activity toolkit (no registry serves it).
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Future;

/** Makes any future listenable (a listenable one is answered as it is). */
public class ListenableFutureFactory {

   public <V> ListenableFuture<V> toListenableFuture(Future<V> future) {
      if (future instanceof ListenableFuture) {
         return (ListenableFuture<V>) future;
      }
      return JdkFutureAdapters.listenInPoolThread(future);
   }
}
