/*
 * Creates sessions under 32 random bytes encoded as unpadded URL-safe Base64, which gives 43
 * characters. Sessions live in a concurrent map, so threads can create, touch and remove them
 * without locking. Nothing expires on its own: invalidateSessions must be called with the idle
 * timeout to drop sessions that are idle or past their expiration.
 */
package com.vmware.vsphere.common.sessions;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.sessions.impl.Session;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the sessions of the users in memory, keyed by a random id.
 */
public class SessionStore {

   private final SecureRandom random = new SecureRandom();
   private final Map<String, Session> sessions = new ConcurrentHashMap<>();

   /** @return a new session for the act-as token */
   public Session createSession(SamlToken actAsToken) {
      byte[] bytes = new byte[32];
      random.nextBytes(bytes);
      Session session = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes), actAsToken);
      sessions.put(session.getSessionId(), session);
      return session;
   }

   /** @return the session, or null when there is none with the id */
   public Session getSession(String sessionId) {
      // The null check comes first because ConcurrentHashMap rejects null keys with
      // NullPointerException.
      return sessionId == null ? null : sessions.get(sessionId);
   }

   /** Sets the session's last access to now. */
   public void keepAlive(String sessionId) {
      Session session = getSession(sessionId);
      if (session != null) {
         session.setLastAccessTime(System.currentTimeMillis());
      }
   }

   public void invalidateSession(String sessionId) {
      // Same null guard as in getSession; an unknown id is simply ignored.
      if (sessionId != null) {
         sessions.remove(sessionId);
      }
   }

   /**
    * Removes the sessions idle longer than the timeout and those past their expiration.
    *
    * @return how many were removed
    */
   public int invalidateSessions(long idleTimeout) {
      long now = System.currentTimeMillis();
      int count = 0;
      // Removing through this iterator is allowed on the concurrent map and does not throw
      // ConcurrentModificationException.
      for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
         Session session = it.next();
         // A session last accessed at 1000 with an idle timeout of 500 is removed at now 1501,
         // because 1500 < 1501, and is kept at now 1500.
         if (session.getExpirationTime() < now || session.getLastAccessTime() + idleTimeout < now) {
            it.remove();
            count++;
         }
      }
      return count;
   }

   public int getSessionCount() {
      return sessions.size();
   }

   public int getUserSessionCount(PrincipalId principalId) {
      int count = 0;
      for (Session session : sessions.values()) {
         // Walks every session, so the cost grows with the total count; principals are compared
         // with equals.
         if (session.getPrincipalId().equals(principalId)) {
            count++;
         }
      }
      return count;
   }
}
