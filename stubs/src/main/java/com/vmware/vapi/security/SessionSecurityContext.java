// Stand-in: vAPI security type of the management platform (no registry serves it).
package com.vmware.vapi.security;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;

import java.util.HashMap;
import java.util.Map;

/** The security context of a call authenticated by a session id. */
public class SessionSecurityContext implements ExecutionContext.SecurityContext {
   private final char[] sessionId;

   public SessionSecurityContext(char[] sessionId) {
      this.sessionId = sessionId.clone();
   }

   public char[] getSessionId() {
      return sessionId.clone();
   }

   /** The session id is kept as text under "sessionId", so String.valueOf of it gives the id. */
   @Override
   public Object getProperty(String key) {
      return getAllProperties().get(key);
   }

   @Override
   public Map<String, Object> getAllProperties() {
      Map<String, Object> properties = new HashMap<>();
      properties.put(SecurityContextFactory.AUTHN_SCHEME_ID, SecurityContextFactory.SESSION_SCHEME_ID);
      properties.put(SecurityContextFactory.SESSION_ID, new String(sessionId));
      return properties;
   }
}
