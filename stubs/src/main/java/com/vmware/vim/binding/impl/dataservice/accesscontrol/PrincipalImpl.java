// Stand-in: access-control binding of the inventory service: a user or group.
package com.vmware.vim.binding.impl.dataservice.accesscontrol;

import com.vmware.vim.binding.dataservice.accesscontrol.Principal;

public class PrincipalImpl implements Principal {
   private String name;
   private boolean group;

   public PrincipalImpl() {
   }

   public PrincipalImpl(String name, boolean group) {
      this.name = name;
      this.group = group;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public boolean isGroup() {
      return group;
   }

   @Override
   public void setGroup(boolean group) {
      this.group = group;
   }

   @Override
   public String toString() {
      return (group ? "group " : "user ") + name;
   }
}
