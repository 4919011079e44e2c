// Stand-in: access-control binding of the inventory service: a user or group ("DOMAIN\name").
package com.vmware.vim.binding.dataservice.accesscontrol;

public interface Principal {
   String getName();

   void setName(String name);

   boolean isGroup();

   void setGroup(boolean group);
}
