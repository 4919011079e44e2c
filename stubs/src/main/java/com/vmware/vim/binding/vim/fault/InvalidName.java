// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Nothing here sets name, so getName always returns null, unlike the platform binding, where the
 * fault has a setter and extends VimFault.
 */
public class InvalidName extends MethodFault {
   private static final long serialVersionUID = 1L;
   private String name;

   public String getName() {
      return name;
   }
}
