// Stand-in: failure of the inventory-service query client (e.g. a login the service refused).
package com.vmware.vim.query.client.exception;

/** Checked: callers catch it next to the unchecked TokenProviderException. */
public class ClientException extends Exception {
   private static final long serialVersionUID = 1L;

   public ClientException(String message) {
      super(message);
   }

   public ClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
