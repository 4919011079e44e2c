// Stand-in: a client of the inventory service (query client library).
package com.vmware.vim.query.client;

public interface Client {
   /** Logs in and out (see AuthenticationStrategy for when the client logs in by itself). */
   AuthenticationManager getAuthenticationManager();

   /** The vmomi connection underneath. */
   com.vmware.vim.vmomi.client.Client getVmomiClient();

   /** Closes the client; later calls fail. */
   void close();
}
