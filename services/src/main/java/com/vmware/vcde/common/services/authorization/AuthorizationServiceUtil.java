package com.vmware.vcde.common.services.authorization;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vim.vmomi.core.Future;

import org.springframework.beans.factory.DisposableBean;

/**
 * This interface programs to standard interface of Signals SDK
 * AuthorizationServiceClient Factory Class. Whenever implementation of
 * AuthorizationServiceFactory changes or the factory object is requested, changes
 * will be minimal. (Loose coupling)
 */
public interface AuthorizationServiceUtil extends DisposableBean {

    /**
     * Gets existing AuthorizationServiceClient for serviceRegistration connection or creates new one.
     *
     * @return AuthorizationServiceClient
     * @throws com.vmware.cis.authorization.client.exception.AuthorizationClientException
     */
    public AuthorizationServiceClient getAuthorizationServiceClient() throws AuthorizationClientException;

    /**
     * Gets global roleId by name
     *
     * @param roleName role name
     * @return long
     * @throws com.vmware.cis.authorization.client.exception.AuthorizationClientException
     */
    public long getRoleId(String roleName) throws AuthorizationClientException;

    /**
     * The result arrives through the given future. The implementation only starts the query for
     * the current user and their groups, and returns before it completes.
     */
    public void getUserGlobalPrivileges(Future<String[]> future) throws Exception;
}
