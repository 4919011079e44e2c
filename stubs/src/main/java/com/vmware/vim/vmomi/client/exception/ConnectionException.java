// Stand-in: vmomi client failure to reach the server at its URL.
package com.vmware.vim.vmomi.client.exception;

public class ConnectionException extends TransportProtocolException {
   private static final long serialVersionUID = 1L;

   public ConnectionException(String message) {
      super(message);
   }

   public ConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
