// Stand-in: access-control binding of the inventory service: one ACL entry (principal, roles,
// propagation to children, version stamped by the service).
package com.vmware.vim.binding.dataservice.accesscontrol;

public interface AccessControl {
   Principal getPrincipal();

   void setPrincipal(Principal principal);

   long[] getRoles();

   void setRoles(long[] roles);

   boolean isPropagate();

   void setPropagate(boolean propagate);

   long getVersion();
}
