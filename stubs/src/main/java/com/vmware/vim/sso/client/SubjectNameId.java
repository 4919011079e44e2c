// Stand-in: the name id of a SAML token's subject (value and format) of the SSO client library.
package com.vmware.vim.sso.client;

public final class SubjectNameId {

   private final String value;
   private final String format;

   public SubjectNameId(String value, String format) {
      this.value = value;
      this.format = format;
   }

   public String getValue() {
      return value;
   }

   @Override
   public String toString() {
      return value;
   }
}
