/*
 * Keeps an in-memory map from lower-cased SSO domain names to their aliases, filled from SSO admin
 * domain management. init schedules refresh to run at once and then every 10 minutes on the
 * background executor. getDomainAlias reads the same ConcurrentHashMap, so lookups can run while a
 * refresh is writing. Entries are only added or overwritten, never removed, and lookups return
 * null until the first refresh has stored anything.
 */
package com.vmware.vcde.common.services.sso.impl;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.common.services.lookup.AutoCloseableSsoAdminClient;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.sso.admin.DomainManagement;
import com.vmware.vim.sso.admin.ExternalDomain;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The default domain alias mapping to maps external domain name to domain alias.
 *
 */
public class DefaultDomainAliasMapping implements DomainAliasMapping {

   private static final Logger logger = LoggerHelper.getLogger(DefaultDomainAliasMapping.class);

   private ConcurrentHashMap<String, String> domainMap = new ConcurrentHashMap<>();

   private static final int INITIALIZE_RETRY_INTERVAL_MINUTES = 10;

   @Autowired
   private BackgroundExecutorService executor;

   @Autowired
   private LookupManager lookupManager;

   /**
    * Try-with-resources closes the admin client and then the pooled SSO client, even on failure.
    * Any exception is logged and kept from reaching the executor. A failure partway through leaves
    * whatever entries were already written.
    */
   private void refresh() {
      try (PooledAutoCloseFactory.PooledAutoClose<SsoClient> ssoClient = lookupManager
            .getSsoClientAuthenticated();
            AutoCloseableSsoAdminClient client = new AutoCloseableSsoAdminClient(ssoClient
                  .getClient()
                  .createAdminClient())) {

         DomainManagement domainManagement = client.getAdminClient().getDomainManagement();
         Set<ExternalDomain> externalDomains = domainManagement.getDomains().getExternalDomains();
         logger.trace("Start initiate Domain Alias Map. Map size is \"{0}\"",
               externalDomains.size());
         // Put domain mapping which can be resolved through each AD domain.
         for (ExternalDomain externalDomain : externalDomains) {
            domainMap.put(externalDomain.getName().toLowerCase(Locale.ENGLISH),
                  externalDomain.getAlias());
            logger.debug("Mapping external domain name \"{0}\" to domain alias \"{1}\"",
                  externalDomain.getName(), externalDomain.getAlias());
         }
         // The system domain maps to its own name with its original case; for example, key
         // "vsphere.local" maps to "vsphere.local".
         domainMap.put(domainManagement.getSystemDomainName().toLowerCase(Locale.ENGLISH),
               domainManagement.getSystemDomainName());
         logger.trace("Put system domain name \"{0}\"", domainManagement.getSystemDomainName());
         // The local OS domain maps to an empty string, which is distinct from the null returned
         // for an unknown domain.
         domainMap.put(domainManagement.getLocalOSDomainName().toLowerCase(Locale.ENGLISH), "");
         logger.trace("Put local OS domain name \"{0}\"", domainManagement.getLocalOSDomainName());
      } catch (Exception e) {
         logger.error(e, "Initialize domain map failed");
      }
   }

   @Override
   public String getDomainAlias(String domainName) {
      // The input is lower-cased the same way as the keys, so "Corp.Local" and "corp.local" find
      // the same entry; a null domainName throws NullPointerException.
      return domainMap.get(domainName.toLowerCase(Locale.ENGLISH));
   }

   @PostConstruct
   public void init() throws Exception {
      executor.scheduleAtFixedRate(new Runnable() {

         @Override
         public void run() {
            refresh();
         }

      }, 0, INITIALIZE_RETRY_INTERVAL_MINUTES, TimeUnit.MINUTES);
   }

}
