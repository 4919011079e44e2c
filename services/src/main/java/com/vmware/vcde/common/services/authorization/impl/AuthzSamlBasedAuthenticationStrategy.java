/*
 * Logs a query client in as a solution user through SecurityTokenManager and reports how many
 * login attempts the client may make.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.vcde.common.services.exceptions.TokenProviderException;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An login strategy which uses the SecurityTokenManager to login.
 */
public class AuthzSamlBasedAuthenticationStrategy implements AuthenticationStrategy {

    private final Logger logger = LoggerHelper.getLogger(AuthzSamlBasedAuthenticationStrategy.class.getName());

    private static final int DEFAULT_MAX_LOGIN_ATTEMPTS = 5;
    private final int maxLoginAttempts;

    /**
     * Field injection means an instance built only through its constructor has no token manager,
     * and login would then fail.
     */
    @Autowired
    private SecurityTokenManager securityTokenManager;

    /**
     * Zero or negative counts fall back to the default: 0 gives 5 attempts, 3 gives 3.
     */
    public AuthzSamlBasedAuthenticationStrategy(int maxAttempts) {
        if (maxAttempts <= 0) {
            maxLoginAttempts = DEFAULT_MAX_LOGIN_ATTEMPTS;
        } else {
            maxLoginAttempts = maxAttempts;
        }
    }

    @Override
    public void login(Client client) {
        // Token and client failures are logged and swallowed, so login returns normally even when
        // authentication did not succeed.
        try {
            securityTokenManager.loginAsSolution(client);
        } catch (TokenProviderException | ClientException e) {
            logger.error(e, "Failed to authenticate with AuthZ using SAML token");
        }
    }

    @Override
    public int getMaxLoginAttempts() {
        return maxLoginAttempts;
    }
}
