/*
 * Keeps a local copy of the SSO server's issuer certificate chain and hands it out through
 * getStsTrustChain. init schedules refresh on the background executor to run at once and then
 * every 300 seconds. Each run opens an unauthenticated SSO client and an admin client, fetches the
 * issuer certificates and swaps in a new array. A failed run is logged and keeps the previous
 * chain.
 */
package com.vmware.vcde.common.services.sso.impl;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vcde.common.services.lookup.AutoCloseableSsoAdminClient;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

public class StsTrustChainImpl implements StsTrustChain {

   private final Logger logger = LoggerHelper.getLogger(StsTrustChainImpl.class.getName());

   private static final int DEFAULT_SSO_CERT_REFRESH_INTERVAL_S = 300;

   @Autowired
   private LookupManager lookupManager;

   @Autowired
   private BackgroundExecutorService executor;

   /**
    * Replaced as a whole array, never changed in place, and volatile so readers on other threads
    * see each new chain; it is null until the first refresh succeeds.
    */
   private volatile X509Certificate[] trustChain;

   @Override
   public X509Certificate[] getStsTrustChain() {
      return trustChain;
   }

   /**
    * Call only after the executor and lookup manager are injected, because the executor is used at
    * once.
    */
   public void init() {
      executor.scheduleAtFixedRate(new Runnable() {
         @Override
         public void run() {
            refresh();
         }
      }, 0, DEFAULT_SSO_CERT_REFRESH_INTERVAL_S, TimeUnit.SECONDS);
   }

   private void refresh() {
      // Resources close in reverse order, so the admin client closes before the pooled SSO client
      // is released.
      try (PooledAutoCloseFactory.PooledAutoClose<SsoClient> ssoAutoCloseable = lookupManager.getSsoClientUnauthenticated();
              AutoCloseableSsoAdminClient adminClientCloseable = new AutoCloseableSsoAdminClient(ssoAutoCloseable.getClient().createAdminClient());) {

         AdminClient adminClient = adminClientCloseable.getAdminClient();
         logger.debug("Refreshing cert chain from sso server...");
         trustChain = adminClient.getServerConfigurator().getIssuersCertificates()
               .toArray(new X509Certificate[0]);
      } catch (Exception e) {
         logger.error(e, "Error retrieving issuer certificates from SSO server!");
      }
   }
}
