// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

public class ManagedObjectNotFound extends RuntimeFault {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference obj;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectNotFound(ManagedObjectReference obj) {
      this.obj = obj;
   }

   public ManagedObjectReference getObj() {
      return obj;
   }
}
