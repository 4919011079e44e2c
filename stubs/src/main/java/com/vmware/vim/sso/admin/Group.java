// Stand-in: a group of the SSO admin library, as principal discovery returns it.
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

public final class Group {

   private final PrincipalId id;

   public Group(PrincipalId id) {
      this.id = id;
   }

   /** "DOMAIN\name", the form of principal names in access control lists. */
   public String getCanonicalName() {
      return id.getDomain() + "\\" + id.getName();
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof Group && ((Group) o).id.equals(id);
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

   @Override
   public String toString() {
      return getCanonicalName();
   }
}
