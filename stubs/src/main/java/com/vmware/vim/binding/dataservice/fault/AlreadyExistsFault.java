// Stand-in: data-service fault of the inventory service: the object to create already exists.
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyExistsFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public AlreadyExistsFault(String message) {
      super(message);
   }
}
