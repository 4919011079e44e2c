// Stand-in: SSO client library exception (checked): a certificate could not be validated (the
// token service's TLS certificate is untrusted, or an issued token has no configured signer).
package com.vmware.vim.sso.client.exception;

public class CertificateValidationException extends Exception {

   private static final long serialVersionUID = 1L;

   public CertificateValidationException(String message) {
      super(message);
   }

   public CertificateValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
