/*
 * Turns SSO principals from SAML tokens into vAPI principals and renders principals as qualified
 * names. Conversion keeps the name and domain as they are. The list helpers treat a null list as
 * empty and always return a new mutable list.
 */
package com.vmware.vsphere.common.impl;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the principals of SAML tokens.
 */
public final class AuthUtility {

   /**
    * Private, so the class is never instantiated and is used only through its static helpers.
    */
   private AuthUtility() {
   }

   /**
    * @return the subject of the token
    */
   public static PrincipalId getPrincipalId(SamlToken token) {
      // Only the token's subject is read here; the token's groups are converted separately through
      // convert.
      com.vmware.vim.sso.PrincipalId subject = token.getSubject();
      return new PrincipalIdImpl(subject.getName(), subject.getDomain());
   }

   /**
    * @return the SSO principals as vAPI principals, in the same order
    */
   public static List<PrincipalId> convert(List<com.vmware.vim.sso.PrincipalId> principals) {
      List<PrincipalId> result = new ArrayList<>();
      if (principals != null) {
         for (com.vmware.vim.sso.PrincipalId principal : principals) {
            result.add(new PrincipalIdImpl(principal.getName(), principal.getDomain()));
         }
      }
      return result;
   }

   /**
    * @return the principal as "domain\name" ("name" when it has no domain)
    */
   public static String getQualifiedName(PrincipalId principal) {
      // A domain of corp and a name of ann give corp\ann, with a single backslash in the text; a
      // null domain gives just ann.
      return principal.getDomain() == null ? principal.getName()
            : principal.getDomain() + "\\" + principal.getName();
   }

   /**
    * @return the principals as "domain\name", in the same order
    */
   public static List<String> getQualifiedNames(List<PrincipalId> principals) {
      List<String> names = new ArrayList<>();
      if (principals != null) {
         for (PrincipalId principal : principals) {
            names.add(getQualifiedName(principal));
         }
      }
      return names;
   }
}
