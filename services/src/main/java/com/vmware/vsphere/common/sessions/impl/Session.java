/*
 * Reads the act-as token's subject and groups once, at construction, so later reads don't go back
 * to the token. Only the last access time changes after that. It is volatile, so a keep-alive
 * written on one thread is seen by a cleanup running on another.
 */
package com.vmware.vsphere.common.sessions.impl;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.impl.AuthUtility;

import java.util.List;

/**
 * A session of a user: the act-as token it was created with, its principal and groups, and its
 * times (milliseconds since the epoch). It expires with the token.
 */
public class Session {

   private final String sessionId;
   private final SamlToken actAsToken;
   private final PrincipalId principalId;
   private final List<PrincipalId> groups;
   private final long createTime;
   private volatile long lastAccessTime;

   public Session(String sessionId, SamlToken actAsToken) {
      this.sessionId = sessionId;
      this.actAsToken = actAsToken;
      this.principalId = AuthUtility.getPrincipalId(actAsToken);
      // A token whose group list is null yields an empty list, because convert treats null as
      // empty.
      this.groups = AuthUtility.convert(actAsToken.getGroupList());
      this.createTime = System.currentTimeMillis();
      this.lastAccessTime = createTime;
   }

   public String getSessionId() {
      return sessionId;
   }

   public SamlToken getActAsToken() {
      return actAsToken;
   }

   public PrincipalId getPrincipalId() {
      return principalId;
   }

   public List<PrincipalId> getGroups() {
      return groups;
   }

   public long getCreateTime() {
      return createTime;
   }

   public long getLastAccessTime() {
      return lastAccessTime;
   }

   public long getExpirationTime() {
      // Taken from the token on every call rather than stored.
      return actAsToken.getExpirationTime().getTime();
   }

   public void setLastAccessTime(long lastAccessTime) {
      this.lastAccessTime = lastAccessTime;
   }
}
