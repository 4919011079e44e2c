// Stand-in: vAPI authentication type of the management platform (no registry serves it).
package com.vmware.vapi.cis.authn;

import com.vmware.vim.sso.client.SamlToken;

/** The SAML token of a security context. */
public class SamlAuthenticationData {
   private final SamlToken samlToken;

   public SamlAuthenticationData(SamlToken samlToken) {
      this.samlToken = samlToken;
   }

   public SamlToken getSamlToken() {
      return samlToken;
   }
}
