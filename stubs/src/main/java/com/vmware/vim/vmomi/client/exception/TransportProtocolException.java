// Stand-in: vmomi client failure while carrying a call to its server (the callers retry on it).
package com.vmware.vim.vmomi.client.exception;

public class TransportProtocolException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public TransportProtocolException(String message) {
      super(message);
   }

   public TransportProtocolException(String message, Throwable cause) {
      super(message, cause);
   }
}
