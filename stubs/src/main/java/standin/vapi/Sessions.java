// Stand-in infrastructure: the sessions a vAPI server stand-in issued (in memory).
package standin.vapi;

import com.vmware.vim.sso.PrincipalId;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Session ids are 32 random bytes in hex; a session unused for the idle time is gone. */
public final class Sessions {
   private static final SecureRandom RANDOM = new SecureRandom();

   /** A session: whose it is and when it was created and last used. */
   public static final class Session {
      private final String id;
      private final PrincipalId subject;
      private final List<PrincipalId> groups;
      private final long createdTime;
      private volatile long lastAccessTime;

      Session(String id, PrincipalId subject, List<PrincipalId> groups) {
         this.id = id;
         this.subject = subject;
         this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
         this.createdTime = System.currentTimeMillis();
         this.lastAccessTime = createdTime;
      }

      public String getId() {
         return id;
      }

      public PrincipalId getSubject() {
         return subject;
      }

      public List<PrincipalId> getGroups() {
         return groups;
      }

      public long getCreatedTime() {
         return createdTime;
      }

      public long getLastAccessTime() {
         return lastAccessTime;
      }
   }

   private final Map<String, Session> sessions = new ConcurrentHashMap<>();
   private volatile long idleMillis;

   public Sessions(long idleMillis) {
      this.idleMillis = idleMillis;
   }

   public void setIdleMillis(long idleMillis) {
      this.idleMillis = idleMillis;
   }

   public String create(PrincipalId subject, List<PrincipalId> groups) {
      byte[] bytes = new byte[32];
      RANDOM.nextBytes(bytes);
      String id = HexFormat.of().formatHex(bytes);
      sessions.put(id, new Session(id, subject, groups));
      return id;
   }

   /** @return the live session of the id, its last access now; null if unknown or idle too long */
   public Session touch(String id) {
      Session session = id == null ? null : sessions.get(id);
      if (session == null) {
         return null;
      }
      long now = System.currentTimeMillis();
      if (now - session.lastAccessTime > idleMillis) {
         sessions.remove(id);
         return null;
      }
      session.lastAccessTime = now;
      return session;
   }

   /** @return whether there was such a session */
   public boolean delete(String id) {
      return id != null && sessions.remove(id) != null;
   }
}
