/*
 * Wraps another vAPI provider and, for each invocation, copies the caller's identity into
 * SecurityContextHolder before delegating. For the SAML holder-of-key scheme, the principal and
 * qualified group names come from the token. For the session id scheme, they come from the session
 * that SessionManager finds. Any other scheme, or a missing security context, leaves the holder
 * empty.
 */
package com.vmware.vcde.common.services.authentication;

import com.vmware.vapi.cis.authn.SamlAuthenticationData;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vsphere.common.impl.AuthUtility;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.common.sessions.impl.Session;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This decorated api provider ensures following things: <br>
 * 1. Clears the SecurityContextHolder before and after every invocation. <br>
 * 2. Set the relevant information in SecurityContextHolder based upon the authentication scheme.
 *
 */
public class SecurityContextInterceptorProvider extends DecoratorApiProvider {

    /**
     * Field-injected, so it is set only after construction; invoke must not run before injection
     * finishes.
     */
    @Autowired
    private SessionManager sessionManager;

    public SecurityContextInterceptorProvider(ApiProvider decoratedProvider) {
        super(decoratedProvider);
    }
    
    @Override
    public void invoke(String serviceId, String operationId, DataValue input, 
            ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle) {
        
        // Clearing first ensures that identity values set earlier are never reused for this
        // request.
        SecurityContextHolder.clear();
        
        ExecutionContext.SecurityContext secCtx = ctx.retrieveSecurityContext();
        if (secCtx != null) {

            String scheme = (String) secCtx.getProperty("authn_scheme_id");
            if("com.vmware.vapi.std.security.saml_hok_token".equals(scheme)){
                SamlAuthenticationData data = SecurityContextFactory.parseSamlSecurityContext(secCtx);
                // If the SAML context cannot be parsed, the holder stays empty and the call is
                // still forwarded.
                if(data != null){
                    PrincipalId principalId = AuthUtility.getPrincipalId(data.getSamlToken());
                    List<String> groupNames = AuthUtility.getQualifiedNames(AuthUtility.convert(data.getSamlToken().getGroupList()));
                    
                    SecurityContextHolder.setPrincipalId(principalId);
                    SecurityContextHolder.setGroupNames(groupNames);
                }
                
            } else if ("com.vmware.vapi.std.security.session_id".equals(scheme)) {
                SessionSecurityContext data = SecurityContextFactory.parseSessionSecurityContext(secCtx);
                
                // The lookup also refreshes the session's last access time, so every intercepted
                // call counts as activity against the idle timeout.
                Session session = sessionManager.getSessionAndUpdateAccess(data.getSessionId());
                // A null session, unknown or expired, leaves the holder empty while the call is
                // still forwarded.
                if (session != null) {
                    SecurityContextHolder.setPrincipalId(session.getPrincipalId());
                    SecurityContextHolder.setGroupNames(AuthUtility.getQualifiedNames(session.getGroups()));
                }
            }
        }
        // The finally block clears the holder even when the decorated provider throws.
        try {
            super.invoke(serviceId, operationId, input, ctx, asyncHandle);
        } finally {
            SecurityContextHolder.clear();
        }
    }
}
