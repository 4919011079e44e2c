// Stand-in: vAPI security interface of the management platform (no registry serves it).
package com.vmware.vapi.security;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;

import java.util.List;

/** Authenticates the security context of incoming calls of the schemes it supports. */
public interface AuthenticationHandler {

   /** Who a security context belongs to. */
   abstract class AuthenticationResult {
      public abstract PrincipalId getUser();

      public abstract List<PrincipalId> getGroups();
   }

   /** Reports the authenticated principal, or an error (e.g. Unauthenticated), to the handle. */
   void authenticate(ExecutionContext.SecurityContext ctx, AsyncHandle<AuthenticationResult> asyncHandle);

   /** @return the authentication scheme ids this handler understands */
   List<String> supportedAuthenticationSchemes();
}
