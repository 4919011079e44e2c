// Stand-in: vmodl binding of the management platform (no registry serves it).
package com.vmware.vim.binding.vmodl;

/** Reference to a managed object: its type and its id. */
public class ManagedObjectReference {
   private final String type;
   private final String value;

   public ManagedObjectReference(String type, String value) {
      this.type = type;
      this.value = value;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   @Override
   public String toString() {
      return type + ":" + value;
   }
}
