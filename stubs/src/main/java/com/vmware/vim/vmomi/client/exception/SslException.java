// Stand-in: vmomi client failure to trust the server's certificate.
package com.vmware.vim.vmomi.client.exception;

public class SslException extends ConnectionException {
   private static final long serialVersionUID = 1L;

   public SslException(String message) {
      super(message);
   }

   public SslException(String message, Throwable cause) {
      super(message, cause);
   }
}
