/*
 * Turns the caller of a vAPI request into a SAML ActAs token, and into a security context built
 * from that token. The caller's token comes from one of two places. If the execution context
 * carries a SAML token, SecurityTokenManager exchanges it. Otherwise SessionManager returns the
 * ActAs token stored with the caller's session. A server guid then picks the route: an empty guid
 * or one known to LookupManager keeps the token unchanged, one known to CloudLookupManager has it
 * exchanged by CloudSecurityTokenManager, and any other guid fails with InternalServerError.
 */
package com.vmware.vcde.common.services.authentication;

import com.vmware.identity.token.impl.SamlTokenImpl;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.sso.CloudSecurityTokenManager;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.common.services.sso.SolutionUserStore;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthenticationUtil {

	private final Logger logger = LoggerHelper.getLogger(AuthenticationUtil.class);

	/**
	 * Security context property that holds the session id; it is read only when no SAML token is
	 * present.
	 */
	public static final String SESSION_ID = "sessionId";

	private SessionManager sessionManager;
	private SecurityTokenManager securityTokenManager;
	private CloudLookupManager cloudLookupManager;
	private LookupManager lookupManager;
	private CloudSecurityTokenManager cloudSecurityTokenManager;
	private SolutionUserStore solutionUser;

	@Autowired
	public AuthenticationUtil(SessionManager sessionManager,
			SecurityTokenManager securityTokenManager, CloudLookupManager cloudLookupManager,
			LookupManager lookupManager,
			CloudSecurityTokenManager cloudSecurityTokenManager,
			SolutionUserStore solutionUser) {
		this.sessionManager = sessionManager;
		this.securityTokenManager = securityTokenManager;
		this.cloudLookupManager = cloudLookupManager;
		this.lookupManager = lookupManager;
		this.cloudSecurityTokenManager = cloudSecurityTokenManager;
		this.solutionUser = solutionUser;
	}

	/**
	 * Get an ActAs token for the caller, either from the SAML token in the execution context
	 * or from the session cached for the caller's session id.
	 */
	public SamlToken getActAsToken(ExecutionContext executionContext) {
		// A null property means the caller did not send a SAML token, for example because it
		// authenticated with a session id, so the session branch below is taken.
		SamlToken userToken = (SamlTokenImpl) executionContext.retrieveSecurityContext().getProperty(
				"samlToken");
		if (userToken != null) {
			logger.trace("Found SAML token in the execution context with expiration {0}. Getting ActAs token.",
					userToken.getExpirationTime());
			// A token already past its expiration is rejected with Unauthenticated before any
			// exchange is attempted; for example, one that expired a millisecond ago fails here.
			if (userToken.getExpirationTime().getTime() < System.currentTimeMillis()) {
				throw VapiErrorBuilder.build(Unauthenticated.class, MessageKeys.unauthenticated);
			}
			return securityTokenManager.getActAsToken(userToken);
		} else {
			logger.trace("Could not find SAML token in the given execution context. "
					+ "Fetching cached ActAs SAML token.");
			// The id is turned into a string because SessionManager looks up stored ActAs tokens
			// by string.
			String sessionId = String.valueOf(executionContext.retrieveSecurityContext().getProperty(SESSION_ID));
			// Null here means the store has no session for this id.
			SamlToken actAsToken = sessionManager.getActAsToken(sessionId);
			if (actAsToken != null) {
				return actAsToken;
			}
			logger.error("Could not find ActAs SAML token for the given user. The session could have expired.");
			throw VapiErrorBuilder.build(Unauthenticated.class, MessageKeys.unauthenticated);
		}
	}

	/**
	 * Get SAML token from execution context and serverguid.
	 */
	public SamlToken getActAsToken(ExecutionContext executionContext, String serverGuid) {
		// LookupManager is asked first, so a guid known to both lookup managers is treated as
		// local and the token is returned without a cloud exchange.
		if (StringUtils.isEmpty(serverGuid) || lookupManager.isLinkedVc(serverGuid)) {
			return getActAsToken(executionContext);
		}
		if (cloudLookupManager.isLinkedVc(serverGuid)) {
			SamlToken actAsToken = getActAsToken(executionContext);
			// The same ActAs token is passed as both the user token and the delegate token for the
			// cloud exchange.
			return cloudSecurityTokenManager.getToken(actAsToken, actAsToken, serverGuid);
		}
		// Reached only when neither lookup manager knows the guid.
		throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.internal_server_error,
				"Could not find VC with server guid: " + serverGuid);
	}

	/**
	 * Same guid routing as the public overload, but takes the tokens directly. On the local route
	 * it returns the delegate token unchanged.
	 */
	private SamlToken getActAsToken(SamlToken userToken, SamlToken delegateToken, String serverGuid) {
		if (StringUtils.isEmpty(serverGuid) || lookupManager.isLinkedVc(serverGuid)) {
			return delegateToken;
		}
		if (cloudLookupManager.isLinkedVc(serverGuid)) {
			return cloudSecurityTokenManager.getToken(userToken, delegateToken, serverGuid);
		}
		throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.internal_server_error,
				"Could not find VC with server guid: " + serverGuid);
	}


	/**
	 * Get a token delegated to the vpxd solution user.
	 */
	public SamlToken getVpxdUserActAsToken(SamlToken userToken, String serverGuid) {
		// The token is first delegated to the vpxd solution user. The result is then routed by
		// guid, with the original user token kept for a cloud exchange.
		String vpxdSolutionUser = solutionUser.getVpxdSolutionUserName();
		SamlToken delegateToken = securityTokenManager.getDelegatedToken(vpxdSolutionUser, userToken);
		return getActAsToken(userToken, delegateToken, serverGuid);
	}

	/**
	 * Retrieve the security context information from execution context and serverguid
	 */
	public ExecutionContext.SecurityContext getSamlSecurityContext(ExecutionContext executionContext, String serverGuid) {
		// Uses the same routing as getActAsToken, so unknown guids and expired tokens fail before
		// a context is built.
		SamlToken actAsToken = getActAsToken(executionContext, serverGuid);
		return securityTokenManager.getUserSecurityContext(actAsToken);
	}

	/**
	 * True only when the scheme property exactly equals the session id scheme; a missing scheme
	 * gives false.
	 */
	public static boolean isSessionAuth(ExecutionContext executionContext) {
		String scheme = (String) executionContext.retrieveSecurityContext().getProperty(
				"authn_scheme_id");
		return "com.vmware.vapi.std.security.session_id".equals(scheme);
	}
}
