// Stand-in: component-manager binding of a service's health; only its status codes are used.
package com.vmware.vim.binding.cis.cm.monitor;

public final class HealthStatus {

   private HealthStatus() {
   }

   /** Health of a service. */
   public enum Code {
      GREEN, YELLOW, ORANGE, RED, FAILED, UNKNOWN, UNSUPPORTED
   }
}
