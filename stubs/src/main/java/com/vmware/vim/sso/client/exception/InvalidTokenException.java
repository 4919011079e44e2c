// Stand-in: SSO client library exception (checked): a presented SAML token is malformed,
// expired, tampered with, or not signed by a trusted token service.
package com.vmware.vim.sso.client.exception;

public class InvalidTokenException extends Exception {

   private static final long serialVersionUID = 1L;

   public InvalidTokenException(String message) {
      super(message);
   }

   public InvalidTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
