// Stand-in: vmomi client, the connection to one vmomi server; stubs are created over it.
package com.vmware.vim.vmomi.client;

public interface Client {

   /** @return where the client connects */
   ClientBinding getBinding();

   /** Closes the client; later calls through its stubs fail. */
   void shutdown();
}
