// Stand-in: SSO client library exception (checked): the token service refused the request
// (unknown certificate, failed proof of possession, token not delegable/renewable, unknown delegate).
package com.vmware.vim.sso.client.exception;

public class TokenRequestRejectedException extends Exception {

   private static final long serialVersionUID = 1L;

   public TokenRequestRejectedException(String message) {
      super(message);
   }
}
