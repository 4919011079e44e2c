// Stand-in: data-service fault of the inventory service: the named object does not exist.
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class NotFoundFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public NotFoundFault(String message) {
      super(message);
   }
}
