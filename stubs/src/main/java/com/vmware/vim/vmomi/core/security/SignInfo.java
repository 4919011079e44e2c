// Stand-in: vmomi signing material of a request: the private key and the SAML token it goes with.
package com.vmware.vim.vmomi.core.security;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface SignInfo {

   PrivateKey getPrivateKey();

   SamlToken getSamlToken();
}
