// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Keeps the name but offers no getter for it in this stub, unlike the vSphere API fault, which
 * exposes name as a property.
 */
public class AlreadyExists extends MethodFault {
   private static final long serialVersionUID = 1L;
   private String name;

   public AlreadyExists() {
   }

   public AlreadyExists(String name) {
      this.name = name;
   }
}
