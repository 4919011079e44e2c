/*
 * Authenticates vAPI requests that use the session id scheme. It parses the session id from the
 * security context and asks SessionManager for a live session. The handler answers through the
 * async handle with either the session's principal and groups or an error.
 */
package com.vmware.vcde.common.services.authentication;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vsphere.common.sessions.impl.Session;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation of {@link AuthenticationHandler} for session based authentication.
 *
 */
public class SessionAuthnHandlerImpl implements AuthenticationHandler {
    /**
     * Injected through the required setter below; authenticate assumes it is set.
     */
    private SessionManager sessionManager;

    @Override
    public void authenticate(ExecutionContext.SecurityContext ctx,
                             AsyncHandle<AuthenticationResult> asyncHandle) {
        // These checks sit outside the try block, so a null argument throws to the caller instead
        // of reaching the handle.
        Validate.notNull(ctx);
        Validate.notNull(asyncHandle);

        try {
            SessionSecurityContext authnData = SecurityContextFactory.parseSessionSecurityContext(ctx);

            char[] sessionId = authnData.getSessionId();

            /*
             * Check if there is a valid session with the provided id in session store.
             * getSessionAndUpdateAccess method updates the last access time of the session.
             */
            Session session = sessionManager.getSessionAndUpdateAccess(sessionId);
            // With SessionManagerImpl, null covers both unknown and expired sessions, so both
            // become Unauthenticated.
            if(session == null) {
                asyncHandle.setError(new Unauthenticated());
            } else {
                asyncHandle.setResult(new AuthnResultImpl(session.getPrincipalId(), session.getGroups()));
            }
        } catch(RuntimeException e) {
            // Parsing or lookup failures go to the handle rather than propagating to the caller.
            asyncHandle.setError(e);
        }
    }

    @Override
    public List<String> supportedAuthenticationSchemes() {
        // Only the session id scheme is offered, so SAML requests are handled elsewhere.
        return Collections.singletonList("com.vmware.vapi.std.security.session_id");
    }

    /**
     * Fixed pair of the session's principal and group list, returned as the authentication result.
     */
    private final class AuthnResultImpl extends AuthenticationResult {
        private final PrincipalId subject;
        private final List<PrincipalId> groupList;

        private AuthnResultImpl(PrincipalId subject,
                                List<PrincipalId> groupsList) {
            this.subject = subject;
            this.groupList = groupsList;
        }

        @Override
        public PrincipalId getUser() {
            return subject;
        }

        @Override
        public List<PrincipalId> getGroups() {
            return groupList;
        }
    }

    @Required
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }
}
