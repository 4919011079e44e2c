// Stand-in: principal id of the SSO client library (a user, solution user or group: name and
// domain).
package com.vmware.vim.sso;

import java.util.Locale;
import java.util.Objects;

public final class PrincipalId {

   private final String name;
   private final String domain;

   public PrincipalId(String name, String domain) {
      this.name = Objects.requireNonNull(name, "name");
      this.domain = Objects.requireNonNull(domain, "domain");
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }

   /** Names and domains compare ignoring case, as the directory does. */
   @Override
   public boolean equals(Object o) {
      return o instanceof PrincipalId && ((PrincipalId) o).name.equalsIgnoreCase(name)
            && ((PrincipalId) o).domain.equalsIgnoreCase(domain);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name.toLowerCase(Locale.ROOT), domain.toLowerCase(Locale.ROOT));
   }

   /** The user principal name form, "name@domain". */
   @Override
   public String toString() {
      return name + "@" + domain;
   }
}
