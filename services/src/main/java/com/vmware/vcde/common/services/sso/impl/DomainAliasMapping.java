package com.vmware.vcde.common.services.sso.impl;

/**
 * Tracker external domain name to corresponding domain alias.
 *
 */
public interface DomainAliasMapping {

   /**
    *
    * @param domainName
    * @return The External domain's AD alias.
    */
   String getDomainAlias(String domainName);
}
