// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl.fault;

public class InvalidType extends InvalidRequest {
   private static final long serialVersionUID = 1L;
   /**
    * Nothing sets argument here, so getArgument always returns null, unlike the platform binding,
    * which has a setter.
    */
   private String argument;

   public String getArgument() {
      return argument;
   }
}
