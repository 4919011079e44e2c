// Stand-in: the identity domains the SSO admin library reports (the external ones).
package com.vmware.vim.sso.admin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Domains {

   private final Set<ExternalDomain> externalDomains;

   public Domains(Set<ExternalDomain> externalDomains) {
      this.externalDomains = Collections.unmodifiableSet(new LinkedHashSet<>(externalDomains));
   }

   public Set<ExternalDomain> getExternalDomains() {
      return externalDomains;
   }
}
