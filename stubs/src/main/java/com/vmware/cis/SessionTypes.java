// Stand-in: binding of the session service of the management platform's vAPI endpoints (no
// registry serves it).
package com.vmware.cis;

import com.vmware.vapi.bindings.Structure;

import java.util.Calendar;

/** The structures of the session service. */
public interface SessionTypes {

   /** A session: its user ("DOMAIN\\name"), when it was created and last used. */
   class Info implements Structure {
      private String user;
      private Calendar createdTime;
      private Calendar lastAccessedTime;

      public String getUser() {
         return user;
      }

      public void setUser(String user) {
         this.user = user;
      }

      public Calendar getCreatedTime() {
         return createdTime;
      }

      public void setCreatedTime(Calendar createdTime) {
         this.createdTime = createdTime;
      }

      public Calendar getLastAccessedTime() {
         return lastAccessedTime;
      }

      public void setLastAccessedTime(Calendar lastAccessedTime) {
         this.lastAccessedTime = lastAccessedTime;
      }
   }
}
