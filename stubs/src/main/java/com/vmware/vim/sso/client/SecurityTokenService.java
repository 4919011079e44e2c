// Stand-in: token-service (STS) client of the SSO client library.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

public interface SecurityTokenService {

   /**
    * A holder-of-key token for the configured certificate (a registered solution user), or, when
    * the spec's delegation names an act-as token, a token of that token's subject held by the
    * certificate.
    */
   SamlToken acquireTokenByCertificate(TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   /** A new token for the subject of the presented token (delegated to the spec's delegate). */
   SamlToken acquireTokenByToken(SamlToken token, TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;

   /** The same claims with a new validity of the given lifetime (seconds). */
   SamlToken renewToken(SamlToken token, long tokenLifetimeSec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException;
}
