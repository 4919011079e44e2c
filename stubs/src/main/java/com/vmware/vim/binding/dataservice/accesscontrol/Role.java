// Stand-in: access-control binding of the inventory service: a role (id and name).
package com.vmware.vim.binding.dataservice.accesscontrol;

public interface Role {
   long getId();

   String getName();
}
