// Stand-in: an external identity domain (e.g. a directory the SSO server joins) of the SSO admin
// library: its name and alias.
package com.vmware.vim.sso.admin;

public final class ExternalDomain {

   private final String name;
   private final String alias;

   public ExternalDomain(String name, String alias) {
      this.name = name;
      this.alias = alias;
   }

   public String getName() {
      return name;
   }

   public String getAlias() {
      return alias;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ExternalDomain && ((ExternalDomain) o).name.equalsIgnoreCase(name);
   }

   @Override
   public int hashCode() {
      return name.toLowerCase(java.util.Locale.ROOT).hashCode();
   }
}
