// Stand-in: marker of version 3 of the data-service (inventory service) bindings.
package com.vmware.vim.binding.dataservice.version.internal;

/** Names the binding version a query client is pinned to (ClientFactory.Configuration.getVersion). */
public final class version3 {
   private version3() {
   }
}
