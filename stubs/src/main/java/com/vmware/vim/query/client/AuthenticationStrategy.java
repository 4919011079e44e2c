// Stand-in: how an inventory-service query client logs in (the project supplies it).
package com.vmware.vim.query.client;

/**
 * The client calls {@link #login(Client)} when it has no session or the service refused its
 * session, at most {@link #getMaxLoginAttempts()} times in a row for one call.
 */
public interface AuthenticationStrategy {
   void login(Client client);

   int getMaxLoginAttempts();
}
