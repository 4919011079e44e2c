// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl;

/** Name of a vmodl type. */
public class TypeName {
   private final String name;

   public TypeName(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
