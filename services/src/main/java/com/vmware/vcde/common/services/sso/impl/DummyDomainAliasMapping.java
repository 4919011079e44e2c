package com.vmware.vcde.common.services.sso.impl;

/**
 * Just copy domain name as alias.
 *
 */
public class DummyDomainAliasMapping implements DomainAliasMapping {

   @Override
   public String getDomainAlias(String domainName) {
      // Identity mapping: every name, including null, comes back unchanged.
      return domainName;
   }

}
