/*
 * Supplies authorization clients, role IDs and user global privileges.
 * getAuthorizationServiceClient fetches the current SAML token from SecurityTokenManager and asks
 * AuthorizationConfig for a matching client, and getRoleId builds on that client to search the
 * role list. getUserGlobalPrivileges instead reads the caller's user and groups from
 * SecurityContextHolder and starts a privilege query on a pooled inventory provider client. All
 * three collaborators are field-injected by Spring, so calls made before wiring find them null.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vcde.common.services.authorization.AuthorizationConfig;
import com.vmware.vcde.common.services.authorization.AuthorizationServiceUtil;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.binding.dataservice.accesscontrol.Role;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class programs to standard interface of Signals SDK
 * AuthorizationServiceClient. AuthorizationServiceClientFactory gives an
 * instance of an implementation of AuthorizationServiceClient. Factory
 * Class Returns an facade of AuthorizationServiceClient interface. (Loose
 * coupling) Internal Abstraction.
 */
public class AuthorizationServiceUtilImpl implements AuthorizationServiceUtil {

    /** The Constant LOGGER. */
    private static final Logger logger = LoggerHelper.getLogger(AuthorizationServiceUtilImpl.class.getName());

    @Autowired
    private AuthorizationConfig authorizationConfig;

    /**
     * Security token manager
     */
    @Autowired
    private SecurityTokenManager securityTokenManager;

    /**
     * InvSvc Client Factory
     */
    @Autowired
    @Qualifier("invsvcClientPooledAutoCloseFactory")
    private PooledAutoCloseFactory<ProviderClient> invsvcFactory;

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthorizationServiceClient getAuthorizationServiceClient() throws AuthorizationClientException {
        try {
            // A token is fetched on every call, so the client always matches the current token.
            return authorizationConfig.retrieveClient(securityTokenManager.getToken());
        } catch (RuntimeException ex) {
            // Unchecked failures from the token manager or config are wrapped, so callers handle
            // only AuthorizationClientException.
            throw new AuthorizationClientException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getRoleId(final String role) throws AuthorizationClientException {
        AuthorizationServiceClient client = getAuthorizationServiceClient();
        // Linear scan with a case-insensitive match, so "admin" finds a role named "Admin"; if
        // names differ only by case, the first one returned wins.
        for (Role availableRole : client.getRoles()) {
            if (availableRole.getName().equalsIgnoreCase(role)) {
                return availableRole.getId();
            }
        }

        // No role matched, so the miss is logged and reported as a wrapped NotFound rather than a
        // sentinel ID.
        logger.error("Cannot find role with name {0}", new Object[]{role});
        throw new AuthorizationClientException(new NotFound());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getUserGlobalPrivileges(Future<String[]> future) throws Exception {
        List<String> groupList = SecurityContextHolder.getGroupNames();
        // The privilege query takes the group names as an array, so the list is copied into one of
        // the same size.
        String[] groups = groupList.toArray(new String[groupList.size()]);
        String username = SecurityContextHolder.getUsername();
        // The pooled handle is closed when this block exits, which is as soon as the query has
        // been handed the future, not when the future completes.
        try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> isCloseable = invsvcFactory.getAutoCloseable()) {
            ProviderClient client = isCloseable.getClient();
            AuthorizationService authorizationService = client.getAuthorizationService();

            logger.trace("Start querying for privileges for {0}...", new Object[]{username});
            // Results and failures of the query arrive through the caller's future, not through
            // this method's return.
            authorizationService.getUserGlobalPrivileges(username, groups, future);
            logger.trace("Started querying for privileges for {0}", new Object[]{username});
        }
    }

    @Override
    public void destroy() throws Exception {
        // Nothing to do
    }
}
