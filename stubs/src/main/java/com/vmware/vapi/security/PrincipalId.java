// Stand-in: vAPI security type of the management platform (no registry serves it).
package com.vmware.vapi.security;

import java.util.Locale;
import java.util.Objects;

/** An authenticated user or group: name and domain. */
public class PrincipalId {
   private final String name;
   private final String domain;

   public PrincipalId(String name, String domain) {
      this.name = Objects.requireNonNull(name, "name");
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   /** @return the domain, or null when the principal has none */
   public String getDomain() {
      return domain;
   }

   /** Names and domains compare ignoring case, as the directory does. */
   @Override
   public boolean equals(Object o) {
      if (!(o instanceof PrincipalId)) {
         return false;
      }
      PrincipalId other = (PrincipalId) o;
      return name.equalsIgnoreCase(other.name)
            && (domain == null ? other.domain == null : domain.equalsIgnoreCase(other.domain));
   }

   @Override
   public int hashCode() {
      return Objects.hash(name.toLowerCase(Locale.ROOT),
            domain == null ? null : domain.toLowerCase(Locale.ROOT));
   }

   @Override
   public String toString() {
      return domain == null ? name : domain + "\\" + name;
   }
}
