// Stand-in: HTTP configuration defaults of the VLSI client library (no registry serves it).
package com.vmware.vcloud.vlsi.core;

import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/**
 * Holds the process-wide connection defaults (set once by init) and applies them to the vmomi
 * HTTP configurations that lack a setting.
 */
public final class HttpConfigurationFactory {
   private static volatile ConnectionConfiguration connectionConfiguration;
   private static volatile ThumbprintVerifier thumbprintVerifier;

   private HttpConfigurationFactory() {
   }

   /**
    * @param defaults the connection defaults
    * @param defaultThumbprintVerifier the verifier for configurations without one, or null
    */
   public static synchronized void init(ConnectionConfiguration defaults,
         ThumbprintVerifier defaultThumbprintVerifier) {
      connectionConfiguration = defaults;
      thumbprintVerifier = defaultThumbprintVerifier;
   }

   /** @return the defaults given to init, or null before init */
   public static ConnectionConfiguration getConnectionConfiguration() {
      return connectionConfiguration;
   }

   /** Fills the configuration's unset time limits, connection limit and verifier. */
   public static void setDefaults(HttpConfiguration httpConfiguration) {
      ConnectionConfiguration defaults = connectionConfiguration;
      if (defaults != null) {
         if (httpConfiguration.getTimeoutMs() == 0 && defaults.getTimeoutMs() > 0) {
            httpConfiguration.setTimeoutMs(defaults.getTimeoutMs());
         }
         if (httpConfiguration.getConnectTimeoutMs() == 0 && defaults.getConnectTimeoutMs() > 0) {
            httpConfiguration.setConnectTimeoutMs(defaults.getConnectTimeoutMs());
         }
         if (httpConfiguration.getMaxConnections() == 0 && defaults.getMaxConnections() > 0) {
            httpConfiguration.setMaxConnections(defaults.getMaxConnections());
         }
      }
      if (httpConfiguration.getThumbprintVerifier() == null && thumbprintVerifier != null) {
         httpConfiguration.setThumbprintVerifier(thumbprintVerifier);
      }
   }
}
