package com.vmware.vcde.common.services.authentication;

import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.sessions.impl.Session;

/**
 * Manages the life-cycle of the VCDE sessions.
 *
 * Allows users to present their SAML token once, obtain session Id, and use that to authenticate the
 * following requests during the session life time.
 *
 */
public interface SessionManager {

    /**
     * Creates a vCDE session for the SAML token in the given context and returns its id.
     * 
     * @param context invocation context
     * @return vCDE session id
     */
    char[] create(InvocationContext context) throws ServiceUnavailable;
    
    /**
     * Invalidates the session whose id is in the context's session security data.
     */
    void delete(InvocationContext context);
    
    /**
     * Refreshes the session's access time and describes its user, creation time and last access
     * time.
     */
    SessionTypes.Info get(InvocationContext context);

    /**
     * Returns the VCDE session associated with the given session id, provided
     * it is valid and hasn't expired.
     * @param sessionId - vCDE session id
     * @return session
     */
    Session getSessionAndUpdateAccess(char[] sessionId);

    /**
     * Returns the ActAs token stored with the session, or null when no session exists for the id.
     * Expiry is not checked here.
     */
    public SamlToken getActAsToken(String sessionId);
}
