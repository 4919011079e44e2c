package com.vmware.vcde.common.services.authorization;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vim.sso.client.SamlToken;

/**
 * This interface programs to standard interface of Signals SDK
 * AuthorizationServiceClient Factory Class. Whenever implementation of
 * AuthorizationServiceFactory changes or the factory object is requested, changes
 * will be minimal. (Loose coupling)
 */
public interface AuthorizationConfig {
    long ROLE_ADMIN = -1;

    /**
     * AuthorizationServiceUtilImpl calls this with the current security token and rethrows any
     * runtime failure as AuthorizationClientException.
     */
    AuthorizationServiceClient retrieveClient(SamlToken samlToken);

    AuthorizationServiceClient createClient(SamlToken samlToken);

    boolean closeConnection(SamlToken samlToken);
}
