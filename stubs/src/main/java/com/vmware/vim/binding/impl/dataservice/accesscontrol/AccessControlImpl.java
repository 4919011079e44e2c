// Stand-in: access-control binding of the inventory service: one ACL entry.
package com.vmware.vim.binding.impl.dataservice.accesscontrol;

import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.dataservice.accesscontrol.Principal;

import java.util.Arrays;

public class AccessControlImpl implements AccessControl {
   private Principal principal;
   private long[] roles;
   private boolean propagate;
   private long version;

   @Override
   public Principal getPrincipal() {
      return principal;
   }

   @Override
   public void setPrincipal(Principal principal) {
      this.principal = principal;
   }

   @Override
   public long[] getRoles() {
      return roles;
   }

   @Override
   public void setRoles(long[] roles) {
      this.roles = roles;
   }

   @Override
   public boolean isPropagate() {
      return propagate;
   }

   @Override
   public void setPropagate(boolean propagate) {
      this.propagate = propagate;
   }

   @Override
   public long getVersion() {
      return version;
   }

   /** Stamped by the inventory service when it stores the entry. */
   public void setVersion(long version) {
      this.version = version;
   }

   @Override
   public String toString() {
      return "AccessControl{" + principal + ", roles=" + Arrays.toString(roles) + ", propagate="
            + propagate + ", version=" + version + "}";
   }
}
