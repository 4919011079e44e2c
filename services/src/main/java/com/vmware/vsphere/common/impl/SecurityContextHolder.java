/*
 * Keeps the current caller's principal and group names in thread locals, so each thread sees only
 * the values it set itself. The getters fall back to null and to an empty list. Without clear, a
 * pooled thread keeps the previous caller for whatever work it runs next.
 */
package com.vmware.vsphere.common.impl;

import com.vmware.vapi.security.PrincipalId;

import java.util.Collections;
import java.util.List;

/**
 * The principal and groups of the caller the current thread works for.
 */
public final class SecurityContextHolder {

   private static final ThreadLocal<PrincipalId> PRINCIPAL = new ThreadLocal<>();
   private static final ThreadLocal<List<String>> GROUPS = new ThreadLocal<>();

   private SecurityContextHolder() {
   }

   public static PrincipalId getPrincipalId() {
      return PRINCIPAL.get();
   }

   public static void setPrincipalId(PrincipalId principalId) {
      PRINCIPAL.set(principalId);
   }

   /**
    * @return the caller as "domain\name", or null when there is none
    */
   public static String getUsername() {
      PrincipalId principalId = PRINCIPAL.get();
      return principalId == null ? null : AuthUtility.getQualifiedName(principalId);
   }

   /**
    * @return the caller's groups as "domain\name", empty when there are none
    */
   public static List<String> getGroupNames() {
      List<String> groups = GROUPS.get();
      // The empty fallback list is immutable, while a list set through setGroupNames is returned
      // as given.
      return groups == null ? Collections.<String>emptyList() : groups;
   }

   public static void setGroupNames(List<String> groupNames) {
      GROUPS.set(groupNames);
   }

   public static void clear() {
      // Uses remove rather than set(null), so the thread's entries are dropped entirely.
      PRINCIPAL.remove();
      GROUPS.remove();
   }
}
