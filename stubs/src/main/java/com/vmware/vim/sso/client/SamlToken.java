// Stand-in: SAML token of the SSO client library, as issued by the token service stand-in
// (standin.sso.SsoServer). The one implementation is com.vmware.identity.token.impl.SamlTokenImpl.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface SamlToken {

   /** The assertion id; a renewed or exchanged token has a new one. */
   String getId();

   /** The URL of the token service that issued and signed the token. */
   String getIssuer();

   PrincipalId getSubject();

   /** "name@domain" in the UPN format. */
   SubjectNameId getSubjectNameId();

   /** The groups of the subject (nested memberships resolved) when the token was issued. */
   List<PrincipalId> getGroupList();

   Date getExpirationTime();

   boolean isRenewable();

   /** The holder-of-key certificate, or null for a bearer token. */
   X509Certificate getConfirmationCertificate();

   /** The principals the token was delegated to or acted through, oldest first. */
   List<PrincipalId> getDelegationChain();

   /** The audience restriction; empty when there is none. */
   Set<String> getAudience();

   /** The token as XML text (a signed SAML 2.0 assertion), parseable by SamlTokenImpl. */
   String toXml();
}
