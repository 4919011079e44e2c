// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.TypeName;

/**
 * Only a no-argument constructor and no setters, so type and name are always null here, unlike the
 * platform binding, where they can be set.
 */
public class ResourceInUse extends MethodFault {
   private static final long serialVersionUID = 1L;
   private TypeName type;
   private String name;

   public ResourceInUse() {
   }

   public TypeName getType() {
      return type;
   }

   public String getName() {
      return name;
   }
}
