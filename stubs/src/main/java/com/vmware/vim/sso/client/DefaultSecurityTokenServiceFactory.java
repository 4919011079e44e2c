// Stand-in: factory of token-service clients of the SSO client library; the client reaches the
// token-service stand-in registered at the configured URL (see standin.sso.TokenServiceClient).
package com.vmware.vim.sso.client;

import standin.sso.TokenServiceClient;

public final class DefaultSecurityTokenServiceFactory {

   private DefaultSecurityTokenServiceFactory() {
   }

   /** @return a client that also implements SecurityTokenServiceEx */
   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      return new TokenServiceClient(config);
   }
}
