/*
 * Admits an HTTP request only when its session cookie maps to a live session whose principal is
 * the Inventory Service owner, and answers every other request with 401. doFilter finds the cookie
 * named by the injected ComponentConfig, resolves it through the SessionManager and passes the
 * principal to validateUser. validateUser checks a shared cache before asking the LookupManager
 * for the owner id. A match is cached only when the owner came from a fresh lookup, and the last
 * fetched owner is kept in a field as a fallback for when the lookup fails. The cache must be set
 * before the first request, because validateUser reads it directly.
 */
package com.vmware.vcde.ispublishing.provider.impl;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vcde.common.services.authentication.SessionManager;
import com.vmware.vcde.common.services.exceptions.ServiceNotFoundException;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.ispublishing.provider.ComponentConfig;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vsphere.common.sessions.impl.Session;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.ehcache.Cache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Rejects unauthenticated requests.
 *
 */
public class AuthenticationFilter implements Filter {
   private static final Logger logger = LoggerHelper.getLogger(AuthenticationFilter.class.getName());
   /**
    * Starts empty, so if the first lookup fails the owner splits into an empty name and a null
    * domain, which matches only a principal with an empty name and a null domain.
    */
   private String lastKnownISOwner = "";

   @Autowired
   private SessionManager sessionManager;

   @Autowired
   private LookupManager lookupManager;

   @Autowired
   private ComponentConfig componentConfig;

   /**
    * Shared across requests, with each accepted PrincipalId stored as both key and value; any
    * value that is not a PrincipalId counts as a miss.
    */
   private Cache<Object, Object> cache;

   @Required
   public void setCache(Cache<Object, Object> cache) {
      this.cache = cache;
   }

   /**
    * Logs the destruction of the filter.
    */
   public void destroy() {
      logger.debug("Destroyed");
   }

   /**
    * Authenticates user and sets unique Operation-id for remainder of request
    * processing. Ensures that the original values are restored for the calling thread.
    */
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
      HttpServletRequest httpServletRequest = (HttpServletRequest) request;
      HttpServletResponse httpServletResponse = (HttpServletResponse) response;
      // The query is appended only when tracing is on, because path is used only in log messages.
      String path = httpServletRequest.getRequestURI();
      String query = httpServletRequest.getQueryString();
      if (logger.isTraceEnabled() && query != null) {
         path = path + "?" + query;
      }
      logger.trace("doFilter: {0}", path);

      boolean authorized = false;
      Cookie[] cookies = httpServletRequest.getCookies();
      if (cookies != null) {
         // Only the first cookie with the configured name is considered, since both branches below
         // break, so an unknown session in that cookie denies the request even if a later cookie
         // is valid.
         for (Cookie cookie : cookies) {
            if (cookie.getName().equals(componentConfig.getSessionCookieName())) {
               logger.trace("Found cookie at domain {0}, path {1}", cookie.getDomain(), cookie.getPath());
               String sessionId = cookie.getValue();
               Session session = sessionManager.getSessionAndUpdateAccess(sessionId.toCharArray());
               logger.trace("Found session cookie: {0} for {1}", session, path);
               if (session != null) {
                  authorized = validateUser(session.getPrincipalId(), session.getGroups());
                  break;
               } else {
                  logger.debug("No session found for {0}", path);
                  break;
               }
            }
         }
      }

      if (authorized) {
         // The caller's ids are saved so the finally block restores them even if the chain throws;
         // the activation id is kept and only the operation id becomes a fresh random UUID for
         // this request.
         String oldActivationId = Activation.getActivationId();
         String oldOperationId = Activation.getOperationId();
         String operationId = UUID.randomUUID().toString();
         try {
            Activation.set(oldActivationId, operationId);
            chain.doFilter(request, response);
            logger.trace("doFilter finished: {0}", path);
         } finally {
            Activation.set(oldActivationId, oldOperationId);
         }

      } else {
         // Reached when there are no cookies, no cookie with the configured name, no session for
         // its value, or a principal that is not the owner.
         httpServletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         logger.debug("doFilter denied: {0} from {1}", path, request.getRemoteAddr());
      }
   }

   /**
    * Initializes filter.
    */
   public void init(FilterConfig config) throws ServletException {
      logger.debug("init");
   }

   /**
    * Verifies the user is Inventory Service (IS) Service Owner. In case of a failure, the IS
    * service info is re-fetched on each call to ensure IS Service Owner has not been updated.
    * Otherwise, a cached value is returned to reduce load.
    *
    * @param principalId
    *          the caller's PrincipalId
    *
    * @return true if the principalId matches the IS Service Owner
    */
   private boolean validateUser(PrincipalId principalId, List<PrincipalId> groups) {
      // A cached principal is accepted without consulting the Lookup Service, so an owner change
      // affects it only after the cache drops the entry.
      Object value = cache.get(principalId);
      if (value != null && value instanceof PrincipalId) {
         return true;
      }
      boolean save = false;
      String owner;
      try {
         // A successful lookup refreshes lastKnownISOwner and marks the result cacheable; only
         // ServiceNotFoundException is caught, so other failures propagate out of doFilter.
         ServiceRegistration.Info isServiceInfo = lookupManager.getInvSvcServiceInfo(true);
         lastKnownISOwner = owner = isServiceInfo.getOwnerId();
         save = true;
      } catch (ServiceNotFoundException e) {
         logger.debug(e, "Error to retrieve IS service info", principalId.toString());
         owner = lastKnownISOwner;
      }
      String name;
      String domain;
      // The owner is split at the first "@": owner "a@b" gives name "a" and domain "b", and an
      // owner without "@" gives a null domain.
      int index = owner.indexOf("@");
      if (index < 0) {
         domain = null;
         name = owner;
      } else {
         domain = owner.substring(index + 1);
         name = owner.substring(0, index);
      }
      // The name is compared case-sensitively and the domain case-insensitively; a null domain
      // matches only a principal whose domain is also null.
      if (name.equals(principalId.getName()) && StringUtils.equalsIgnoreCase(domain, principalId.getDomain())) {
         // Matches against the fallback owner are not cached, so the next request for that
         // principal retries the lookup.
         if (save) {
            synchronized (cache) {
               cache.put(principalId, principalId);
            }
         }
         logger.trace("{0} is IS service owner", principalId.toString());
         return true;
      } else {
         logger.debug("{0} is not IS service owner", principalId.toString());
         return false;
      }
   }
}
