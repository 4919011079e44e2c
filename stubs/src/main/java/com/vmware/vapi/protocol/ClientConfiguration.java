// Stand-in: vAPI protocol class of the management platform (no registry serves it).
package com.vmware.vapi.protocol;

import java.util.concurrent.Executor;

/** Client-side settings of a connection: the executor that runs its calls. */
public final class ClientConfiguration {
   private final Executor executor;

   private ClientConfiguration(Executor executor) {
      this.executor = executor;
   }

   /** @return the executor the calls run on, or null to run them on the calling thread */
   public Executor getExecutor() {
      return executor;
   }

   public static class Builder {
      private Executor executor;

      public Builder setExecutor(Executor executor) {
         this.executor = executor;
         return this;
      }

      public ClientConfiguration getConfig() {
         return new ClientConfiguration(executor);
      }
   }
}
