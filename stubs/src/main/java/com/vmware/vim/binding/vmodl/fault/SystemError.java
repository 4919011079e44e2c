// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class SystemError extends RuntimeFault {
   private static final long serialVersionUID = 1L;
   /**
    * The reason is stored but this stub has no getter for it, unlike the platform binding's
    * getReason.
    */
   private String reason;

   public SystemError(String reason) {
      this.reason = reason;
   }
}
