/*
 * Creates, looks up and expires sessions that hold a SAML ActAs token, so a caller can present its
 * SAML token once. Creating a session first enforces a global and a per-user session limit. It
 * then obtains an ActAs token meant to last the absolute timeout and stores it in SessionStore.
 * Lookups accept a session only while it is within both the absolute and the idle timeout, and
 * refresh its access time when it is. A task scheduled in init removes idle sessions periodically.
 * All limits and timeouts are read from ConfigurationService on every use, so changes apply
 * without a restart.
 */
package com.vmware.vcde.common.services.authentication;

import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.cis.authn.SamlAuthenticationData;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.impl.AuthUtility;
import com.vmware.vsphere.common.sessions.MessageKeys;
import com.vmware.vsphere.common.sessions.SessionStore;
import com.vmware.vsphere.common.sessions.impl.Session;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Required;

public class SessionManagerImpl implements SessionManager {

	private final Logger logger = LoggerHelper.getLogger(SessionManagerImpl.class.getName());

	/**
	 * Configuration keys; the timeouts and cleaner period are in milliseconds.
	 */
	private static final String SESSION_IDLE_TIMEOUT_KEY = "sessionManager.idleTimeout";
	private static final String SESSION_ABSOLUTE_TIMEOUT_KEY = "sessionManager.absoluteTimeout";
	private static final String SESSION_CLEANER_FREQUENCY_KEY = "sessionManager.cleanerFrequency";
	private static final String MAX_SESSION_COUNT_KEY = "sessionManager.maxSessionCount";
	private static final String MAX_USER_SESSION_COUNT_KEY = "sessionManager.maxUserSessionCount";

	/**
	 * Defaults: 1 hour idle (3,600,000 ms), 48 hours absolute (172,800,000 ms), a cleaner run
	 * every 5 minutes, 1000 sessions in total and 150 per user.
	 */
	private static final long DEFAULT_SESSION_IDLE_TIMEOUT_MSEC = TimeUnit.HOURS.toMillis(1);
	private static final long DEFAULT_SESSION_ABSOLUTE_TIMEOUT_MSEC = TimeUnit.HOURS.toMillis(48);
	private static final long DEFAULT_SESSION_CLEANER_FREQUENCY = TimeUnit.MINUTES.toMillis(5);
	private static final int DEFAULT_MAX_SESSION_COUNT = 1000;
	private static final int DEFAULT_MAX_USER_SESSION_COUNT = 150;

	private BackgroundExecutorService backgroundExecutorService;
	private SessionStore sessionStore;
	private ConfigurationService configurationService;
	private SecurityTokenManager securityTokenManager;

	@Override
	public char[] create(InvocationContext context) {
		ExecutionContext.SecurityContext secContext = context.getExecutionContext().retrieveSecurityContext();
		SamlAuthenticationData authData = SecurityContextFactory.parseSamlSecurityContext(secContext);

		int currentSessionCount = sessionStore.getSessionCount();
		int maxSessionCount = getMaxSessionCount();
		logger.trace("currentSessionCount: {0}, maxSessionCount: {1}", currentSessionCount, maxSessionCount);
		// The check uses >=, so with the default of 1000, creation succeeds while 999 sessions
		// exist and fails once 1000 exist.
		if (currentSessionCount >= maxSessionCount) {
			throw VapiErrorBuilder.build(ServiceUnavailable.class,
					MessageKeys.total_session_count_exceeded, maxSessionCount, currentSessionCount);
		}

		// The per-user count is keyed by the principal taken from the SAML token; the error names
		// the user as domain\name.
		PrincipalId principalId = AuthUtility.getPrincipalId(authData.getSamlToken());
		int currentUserSessionCount = sessionStore.getUserSessionCount(principalId);
		int maxUserSessionCount = getMaxUserSessionCount();
		logger.trace("Principal: {0}, currentUserSessionCount: {1}, maxUserSessionCount: {2}",
			principalId.getName(), currentUserSessionCount, maxUserSessionCount);
		if (currentUserSessionCount >= maxUserSessionCount) {
			throw VapiErrorBuilder.build(ServiceUnavailable.class,
					MessageKeys.user_session_count_exceeded, maxUserSessionCount, currentUserSessionCount,
					principalId.getDomain() + "\\" + principalId.getName());
		}

		logger.trace("User token expires at {0}", authData.getSamlToken().getExpirationTime());

		/*
		 * Request an ActAs token for the absolute session timeout and renew it
		 * if it would expire before the desired expiration time.
		 */
		long desiredExpirationTime = System.currentTimeMillis() + getSessionAbsoluteTimeout();
		// With the default absolute timeout, 172,800,000 ms gives a requested lifetime of 172,800
		// seconds.
		long lifetimeSec = TimeUnit.MILLISECONDS.toSeconds(getSessionAbsoluteTimeout());
		SamlToken actAsToken = securityTokenManager.getActAsToken(authData.getSamlToken(), lifetimeSec);
		logger.trace("ActAs token expires at {0}", actAsToken.getExpirationTime());
		// The token service may issue a shorter token. If it is renewable and expires before now
		// plus the absolute timeout, it is renewed once for the same lifetime.
		if (shouldRenew(actAsToken, desiredExpirationTime)) {
			logger.trace("Renewing ActAs token for {0} seconds", lifetimeSec);
			actAsToken = securityTokenManager.renewToken(actAsToken, lifetimeSec);
			logger.trace("ActAs renewed until {0}", actAsToken.getExpirationTime());
		}

		// The session is built from the ActAs token alone; the user's original token is not
		// stored.
		Session session = sessionStore.createSession(actAsToken);
		return session.getSessionId().toCharArray();
	}

	/**
	 * Returns false for non-renewable tokens however early they expire. Otherwise it returns true
	 * only when expiration is strictly earlier than the desired time; for example, with now plus
	 * 48 hours desired, a token ending after 8 hours is renewed.
	 */
	private boolean shouldRenew(SamlToken token, long desiredExpirationTime) {
		if (!token.isRenewable()) {
			logger.trace("Token for subject {0} is not renewable", token.getSubject());
			return false;
		}

		if (token.getExpirationTime().getTime() < desiredExpirationTime) {
			return true;
		}
		return false;
	}

	@Override
	public void delete(InvocationContext context) {
		ExecutionContext.SecurityContext secContext = context.getExecutionContext().retrieveSecurityContext();
        SessionSecurityContext authData = SecurityContextFactory.parseSessionSecurityContext(secContext);
        
        char[] sessionId = authData.getSessionId();
        
        // The session id is read from the caller's session security context, so a caller can only
        // end its own session.
        sessionStore.invalidateSession(new String(sessionId));
	}

	@Override
	public SamlToken getActAsToken(String sessionId) {
		// Returns null for an unknown id without checking the timeouts; callers that need validity
		// use getSessionAndUpdateAccess.
		Session session = sessionStore.getSession(sessionId);
		return session == null ? null : session.getActAsToken();
	}

	@Override
	public SessionTypes.Info get(InvocationContext context) {
		ExecutionContext.SecurityContext secContext = context.getExecutionContext().retrieveSecurityContext();
        SessionSecurityContext authData = SecurityContextFactory.parseSessionSecurityContext(secContext);
        
        char[] sessionId = authData.getSessionId();
        
        // The access time is refreshed before the session is read, so the reported last access
        // time reflects this call.
        sessionStore.keepAlive(new String(sessionId));
        
        Session session = sessionStore.getSession(new String(sessionId));
        
        SessionTypes.Info info = new SessionTypes.Info();
        
        // The user is formatted as domain\name, the same form used in the per-user limit error.
        info.setUser(session.getPrincipalId().getDomain() + "\\" + session.getPrincipalId().getName());
        info.setCreatedTime(toCalendar(session.getCreateTime()));
        info.setLastAccessedTime(toCalendar(session.getLastAccessTime()));
        
		return info;
	}
	
	/**
	 * Gives a UTC calendar whose Gregorian change date is set to the earliest possible Date, so
	 * every date uses Gregorian rules with no Julian switch.
	 */
	protected Calendar toCalendar(long time) {
	    TimeZone UTC_ZONE = TimeZone.getTimeZone("GMT+00:00");
	    Date PURE_GREGORIAN_CHANGE = new Date(Long.MIN_VALUE);

	    GregorianCalendar result = new GregorianCalendar();
	    result.setTimeZone(UTC_ZONE);
	    result.setGregorianChange(PURE_GREGORIAN_CHANGE);

	    result.setTimeInMillis(time);
	    return result;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public Session getSessionAndUpdateAccess(char[] sessionId) {

        String id = new String(sessionId);
        Session session = sessionStore.getSession(id);

        if (session == null) {
            logger.debug("Session not found in session store, returning null.");
        } else if (isValid(session)) {
            sessionStore.keepAlive(id);
            return session;
        }

        return null;
    }

	/**
	 * Checks that if the given session is expired.
	 * @return false if the session is expired, true otherwise.
	 */
	private boolean isValid(Session session) {
	    Date now = new Date();

	    // Absolute limit: the session is invalid once its fixed expiration time is in the past.
	    if (session.getExpirationTime() < now.getTime()) {
            logger.debug("Session has exceeded absolute timeout.");
            return false;
        }

        // Idle limit: with the 1-hour default, a session last used at time T is invalid from T
        // plus 3,600,001 ms on.
        if(session.getLastAccessTime() + getSessionIdleTimeout() < now.getTime()){
            logger.debug("Session has exceeded idle timeout.");
            return false;
        }

        return true;
    }

	/**
	 * Runs after the setters have been called, so the executor and configuration are available.
	 * The first cleaning pass runs with no delay.
	 */
	@PostConstruct
	public void init() {
		backgroundExecutorService.scheduleAtFixedRate(new ExpiredSessionsCleaner(), 0, getExpiredSessionsCleanerFrequency(), TimeUnit.MILLISECONDS);
	}


	/**
	 * Catches every exception, so a failed pass is only logged and the next scheduled run still
	 * happens.
	 */
	private class ExpiredSessionsCleaner implements Runnable {
		@Override
		public void run() {
			try {
				// Passes only the idle timeout; sessions past the absolute timeout are rejected at
				// lookup by isValid.
				int count = sessionStore.invalidateSessions(getSessionIdleTimeout());
				logger.debug("Invalidated {0} expired sessions.", count);
			} catch (Exception e) {
				logger.error(e, "Unable to invalidate sessions.");
			}
		}
	}

	private long getSessionIdleTimeout() {
		return configurationService.getLong(SESSION_IDLE_TIMEOUT_KEY, DEFAULT_SESSION_IDLE_TIMEOUT_MSEC);
	}

	private long getSessionAbsoluteTimeout() {
		return configurationService.getLong(SESSION_ABSOLUTE_TIMEOUT_KEY, DEFAULT_SESSION_ABSOLUTE_TIMEOUT_MSEC);
	}

	private long getExpiredSessionsCleanerFrequency() {
		return configurationService.getLong(SESSION_CLEANER_FREQUENCY_KEY, DEFAULT_SESSION_CLEANER_FREQUENCY);
	}

	private int getMaxSessionCount() {
		return configurationService.getInt(MAX_SESSION_COUNT_KEY, DEFAULT_MAX_SESSION_COUNT);
	}

	private int getMaxUserSessionCount() {
		return configurationService.getInt(MAX_USER_SESSION_COUNT_KEY, DEFAULT_MAX_USER_SESSION_COUNT);
	}

	@Required
	public void setSessionStore(SessionStore sessionStore) {
		this.sessionStore = sessionStore;
	}

	@Required
	public void setBackgroundExecutorService(BackgroundExecutorService backgroundExecutorService) {
		this.backgroundExecutorService = backgroundExecutorService;
	}

	@Required
	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	@Required
	public void setSecurityTokenManager(SecurityTokenManager securityTokenManager) {
		this.securityTokenManager = securityTokenManager;
	}
}
