// Stand-in: the lookup service's endpoint binding; only its protocol names are used.
package com.vmware.vim.binding.lookup;

public final class ServiceEndpoint {

   private ServiceEndpoint() {
   }

   /** Protocols an endpoint may speak. */
   public enum EndpointProtocol {
      vmomi, wsTrust, http
   }
}
