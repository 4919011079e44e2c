// Stand-in: vAPI authentication class of the management platform (no registry serves it).
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import standin.vapi.MapSecurityContext;

/**
 * Builds and reads security contexts. A SAML context holds "authn_scheme_id" =
 * {@value #SAML_SCHEME_ID}, "samlToken" (the token) and "privateKey" (client side only); a
 * session context holds "authn_scheme_id" = {@value #SESSION_SCHEME_ID} and "sessionId".
 */
public final class SecurityContextFactory {
   public static final String AUTHN_SCHEME_ID = "authn_scheme_id";
   public static final String SAML_SCHEME_ID = "com.vmware.vapi.std.security.saml_hok_token";
   public static final String SESSION_SCHEME_ID = "com.vmware.vapi.std.security.session_id";
   public static final String SAML_TOKEN = "samlToken";
   public static final String PRIVATE_KEY = "privateKey";
   public static final String SESSION_ID = "sessionId";

   private SecurityContextFactory() {
   }

   public static ExecutionContext.SecurityContext createSamlSecurityContext(SamlToken token,
         PrivateKey privateKey) {
      if (token == null) {
         throw new IllegalArgumentException("token");
      }
      Map<String, Object> properties = new HashMap<>();
      properties.put(AUTHN_SCHEME_ID, SAML_SCHEME_ID);
      properties.put(SAML_TOKEN, token);
      if (privateKey != null) {
         properties.put(PRIVATE_KEY, privateKey);
      }
      return new MapSecurityContext(properties);
   }

   public static SessionSecurityContext createSessionSecurityContext(char[] sessionId) {
      if (sessionId == null) {
         throw new IllegalArgumentException("sessionId");
      }
      return new SessionSecurityContext(sessionId);
   }

   /** @return the token data, or null when the context is no SAML context or holds no token */
   public static SamlAuthenticationData parseSamlSecurityContext(ExecutionContext.SecurityContext ctx) {
      if (ctx == null || !SAML_SCHEME_ID.equals(ctx.getProperty(AUTHN_SCHEME_ID))
            || !(ctx.getProperty(SAML_TOKEN) instanceof SamlToken)) {
         return null;
      }
      return new SamlAuthenticationData((SamlToken) ctx.getProperty(SAML_TOKEN));
   }

   /** @return the session data, or null when the context is no session context */
   public static SessionSecurityContext parseSessionSecurityContext(ExecutionContext.SecurityContext ctx) {
      if (ctx == null || !SESSION_SCHEME_ID.equals(ctx.getProperty(AUTHN_SCHEME_ID))) {
         return null;
      }
      if (ctx instanceof SessionSecurityContext) {
         return (SessionSecurityContext) ctx;
      }
      Object id = ctx.getProperty(SESSION_ID);
      if (id instanceof char[]) {
         return new SessionSecurityContext((char[]) id);
      }
      return id == null ? null : new SessionSecurityContext(id.toString().toCharArray());
   }
}
