// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Extends MethodFault directly in this stub, while in the platform binding it extends VimFault.
 */
public class DuplicateName extends MethodFault {
   private static final long serialVersionUID = 1L;
   private String name;
   private ManagedObjectReference object;

   public DuplicateName(String name, ManagedObjectReference object) {
      this.name = name;
      this.object = object;
   }

   public String getName() {
      return name;
   }

   public ManagedObjectReference getObject() {
      return object;
   }
}
