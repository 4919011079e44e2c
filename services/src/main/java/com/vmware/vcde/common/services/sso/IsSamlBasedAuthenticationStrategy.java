/*
 * Authenticates the inventory query client by delegating to the injected SecurityTokenManager,
 * which logs the client in as the solution user. The manager is field-injected, so the strategy
 * works only after the container has wired it.
 */
package com.vmware.vcde.common.services.sso;

import com.vmware.vcde.common.services.exceptions.TokenProviderException;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This strategy uses previously acquired <code>SamlToken</code> to authenticate with InventoryService.
 *
 */
public class IsSamlBasedAuthenticationStrategy implements AuthenticationStrategy {

   private static final int DEFAULT_MAX_LOGIN_ATTEMPTS = 5;

   private static final Logger logger = LoggerHelper
         .getLogger(IsSamlBasedAuthenticationStrategy.class.getName());

   @Autowired
   private SecurityTokenManager securityTokenManager;

   private final int maxLoginAttempts;

   /**
    * Any non-positive limit falls back to 5. For example, 0 or -3 becomes 5, while 3 stays 3.
    */
   public IsSamlBasedAuthenticationStrategy(int maxLoginAttempts) {
      if (maxLoginAttempts <= 0) {
         maxLoginAttempts = DEFAULT_MAX_LOGIN_ATTEMPTS;
      }
      this.maxLoginAttempts = maxLoginAttempts;
   }

   @Override
   public int getMaxLoginAttempts() {
      return this.maxLoginAttempts;
   }

   /**
    * Token and client failures are logged and not rethrown, so login returns normally even when
    * authentication did not succeed.
    */
   @Override
   public void login(Client client) {
      try {
         securityTokenManager.loginAsSolution(client);
      } catch (TokenProviderException | ClientException e) {
         logger.error(e, "Failed to authenticate with InventoryService using SAML token");
      }
   }

}
