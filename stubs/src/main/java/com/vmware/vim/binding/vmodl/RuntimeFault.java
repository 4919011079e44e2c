// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl;

/** A fault that any method may raise. */
public class RuntimeFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }
}
