// Stand-in: login and logout of an inventory-service client (query client library).
package com.vmware.vim.query.client;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface AuthenticationManager {
   /**
    * Opens a session with a SAML token; the request is signed with the key (the holder-of-key
    * proof of the token's confirmation certificate).
    *
    * @throws ClientException when the service refuses the token or cannot be reached
    */
   void loginBySamlToken(SamlToken token, PrivateKey privateKey) throws ClientException;

   /** Ends the session. */
   void logout();
}
