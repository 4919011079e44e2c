// Stand-in: vAPI bindings class of the management platform (no registry serves it).
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext;

/** What a stub sends with each call: here, the security context (SAML token or session id). */
public class StubConfiguration {
   private volatile ExecutionContext.SecurityContext securityContext;

   public StubConfiguration() {
   }

   public ExecutionContext.SecurityContext getSecurityContext() {
      return securityContext;
   }

   public void setSecurityContext(ExecutionContext.SecurityContext securityContext) {
      this.securityContext = securityContext;
   }
}
