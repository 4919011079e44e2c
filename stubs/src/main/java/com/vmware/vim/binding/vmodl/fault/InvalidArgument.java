// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class InvalidArgument extends RuntimeFault {
   private static final long serialVersionUID = 1L;
   private String invalidProperty;

   public InvalidArgument() {
   }

   public InvalidArgument(String invalidProperty) {
      this.invalidProperty = invalidProperty;
   }

   public String getInvalidProperty() {
      return invalidProperty;
   }
}
