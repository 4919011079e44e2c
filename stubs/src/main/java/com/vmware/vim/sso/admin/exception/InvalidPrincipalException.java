// Stand-in: SSO admin library exception (checked): the principal named in a request does not
// exist in the directory.
package com.vmware.vim.sso.admin.exception;

import com.vmware.vim.sso.PrincipalId;

public class InvalidPrincipalException extends Exception {

   private static final long serialVersionUID = 1L;

   private final transient PrincipalId principal;

   public InvalidPrincipalException(String message, PrincipalId principal) {
      super(message);
      this.principal = principal;
   }
}
