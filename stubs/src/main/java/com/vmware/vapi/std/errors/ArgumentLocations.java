// Stand-in: vAPI standard type of the management platform (no registry serves it).
package com.vmware.vapi.std.errors;

/** Names the argument an error is about. */
public class ArgumentLocations {
   private String primary;

   public String getPrimary() {
      return primary;
   }

   public void setPrimary(String primary) {
      this.primary = primary;
   }
}
