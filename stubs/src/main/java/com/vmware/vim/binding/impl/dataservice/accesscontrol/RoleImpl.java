// Stand-in: access-control binding of the inventory service: a role (id and name).
package com.vmware.vim.binding.impl.dataservice.accesscontrol;

import com.vmware.vim.binding.dataservice.accesscontrol.Role;

public class RoleImpl implements Role {
   private final long id;
   private final String name;

   public RoleImpl(long id, String name) {
      this.id = id;
      this.name = name;
   }

   @Override
   public long getId() {
      return id;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      return "Role{" + id + ", " + name + "}";
   }
}
