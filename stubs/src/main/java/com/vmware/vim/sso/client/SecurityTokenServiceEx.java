// Stand-in: token-service client of the SSO client library that also exchanges tokens issued by
// another (trusted external) token service.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

public interface SecurityTokenServiceEx extends SecurityTokenService {

   /**
    * A token of this service for the subject of the external token (or of the spec's act-as
    * token), held by the configured certificate.
    */
   SamlToken acquireTokenByExternalToken(SamlToken externalToken, TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;
}
