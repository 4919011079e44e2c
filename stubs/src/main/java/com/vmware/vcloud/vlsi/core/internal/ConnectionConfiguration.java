// Stand-in: connection defaults of the VLSI client library (no registry serves it).
package com.vmware.vcloud.vlsi.core.internal;

/** Defaults for the HTTP connections of vmomi clients; 0 leaves a setting unset. */
public class ConnectionConfiguration {
   private int timeoutMs;
   private int connectTimeoutMs;
   private int maxConnections;

   public int getTimeoutMs() {
      return timeoutMs;
   }

   public int getConnectTimeoutMs() {
      return connectTimeoutMs;
   }

   public int getMaxConnections() {
      return maxConnections;
   }
}
