// Stand-in: failure of the authorization client of the inventory service; the cause carries the
// service fault (e.g. vmodl InvalidArgument, SecurityError) or the local failure.
package com.vmware.cis.authorization.client.exception;

/** Checked, as the callers declare and catch it. */
public class AuthorizationClientException extends Exception {
   private static final long serialVersionUID = 1L;

   public AuthorizationClientException(Throwable cause) {
      super(cause);
   }

   public AuthorizationClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
