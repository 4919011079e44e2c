// Stand-in: how the presenter of a SAML token proves it may use it (SSO client library).
package com.vmware.vim.sso.client;

public enum ConfirmationType {
   /** The presenter signs with the private key of the certificate named in the token. */
   HOLDER_OF_KEY,
   /** Whoever holds the token may use it. */
   BEARER
}
