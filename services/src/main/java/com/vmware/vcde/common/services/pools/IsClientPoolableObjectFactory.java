/*
 * Supplies an Apache Commons Pool with inventory service provider clients. makeObject asks the
 * LookupManager for the inventory service endpoint and creates a client against its URL. That
 * client's configuration combines the caller-supplied authentication strategy, an HTTP
 * configuration obtained for that endpoint from the injected key store and connection settings,
 * and the version3 binding. validateObject probes each client with a default tag scope query and
 * reports it invalid on any exception. destroyObject logs out and then always closes the client.
 * The constructor fixes the lookup manager and strategy, while the key store and connection
 * settings arrive through Spring injection and must be present before the first client is made.
 */
package com.vmware.vcde.common.services.pools;

import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.HttpConfigurationUtil;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.binding.dataservice.version.internal.version3;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.ProviderClientFactory;
import com.vmware.vim.query.client.provider.impl.ProviderClientFactoryImpl;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.apache.commons.pool.PoolableObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates pooled inventory service provider clients.
 * 
 */
public class IsClientPoolableObjectFactory implements PoolableObjectFactory<ProviderClient> {

   private final static Logger logger = LoggerHelper.getLogger(IsClientPoolableObjectFactory.class
      .getName());
   /**
    * Required collaborators, set once in the constructor and never null afterwards.
    */
   private final LookupManager lookupManager;
   private final AuthenticationStrategy authenticationStrategy;
   /**
    * A single ProviderClientFactoryImpl, created with this factory and used for every makeObject
    * call.
    */
   private final ProviderClientFactory providerClientFactory;

   @Autowired
   private VSphereKeyStore vsphereKeyStore;

   @Autowired
   private ConnectionConfiguration connectionConfiguration;

   public IsClientPoolableObjectFactory(LookupManager lookupManager,
      AuthenticationStrategy authenticationStrategy) {

      // Null arguments fail immediately with the parameter name as the message, instead of
      // surfacing later when the pool first creates a client.
      if (lookupManager == null) {
         throw new NullPointerException("lookupManager");
      }
      if (authenticationStrategy == null) {
         throw new NullPointerException("authenticationStrategy");
      }

      this.lookupManager = lookupManager;
      this.authenticationStrategy = authenticationStrategy;
      this.providerClientFactory = new ProviderClientFactoryImpl();
   }

   @Override
   public ProviderClient makeObject() throws Exception {
      logger.trace("makeObject called");
      // The endpoint is looked up again on each creation. A failure here happens outside the try
      // block below, so it propagates without the error log.
      ServiceRegistration.Endpoint invSvcEndPoint = this.lookupManager.getInvSvcEndPoint(true);
      try {
         return providerClientFactory.createClient(invSvcEndPoint.getUrl(),
               this.getConfiguration(invSvcEndPoint));
      } catch (Exception e) {
         // Logged at error level and rethrown unchanged, so the pool's caller still sees the
         // original exception.
         logger.error(e, "Errors found when creating new invSvc proivderClient.");
         throw e;
      }
   }

   @Override
   public void destroyObject(ProviderClient client) throws Exception {
      logger.trace("destroyObject called");
      try {
         // Logout failures are ignored so that close in the finally block always runs. An
         // exception from close itself still propagates to the pool.
         client.getAuthenticationManager().logout();
      } catch (Exception e) {
         // ignore logout errors
      } finally {
         client.close();
      }
   }

   @Override
   public boolean validateObject(ProviderClient client) {
      logger.trace("validateObject called");

      try {
         // the simplest API call we can make is to query the default tag scope.
         client.getTagManager().queryDefaultScope();
         logger.trace("...client is valid");
         return true;
      } catch (SslException e) {
         // An SSL failure is always warned with its full stack trace.
         logger.warn(e, "client is invalid with SSLException.");
      } catch (Exception e) {
         // For other exceptions, the stack trace is logged only when trace logging is enabled;
         // otherwise the warning carries just the exception's string form.
         if (logger.isTraceEnabled()) {
            logger.warn(e, "...client is invalid");
         } else {
            logger.warn("...client is invalid: {0}", e.toString());
         }
      }

      // Reached only when the probe threw.
      return false;
   }

   @Override
   public void activateObject(ProviderClient client) throws Exception {
      logger.trace("activeateObject called");
   }

   @Override
   public void passivateObject(ProviderClient client) throws Exception {
      logger.trace("passivateObject called");
   }

   private ClientFactory.Configuration getConfiguration(
      final ServiceRegistration.Endpoint invSvcEndPoint) {
      // The anonymous configuration captures the endpoint resolved in makeObject, so the HTTP
      // settings it supplies belong to that endpoint.
      return new ClientFactory.Configuration() {

         @Override
         public AuthenticationStrategy getAuthenticationStrategy() {
            return authenticationStrategy;
         }

         @Override
         public HttpClientConfiguration getClientConfig() {
            // Each call builds a new HttpClientConfiguration around the HTTP configuration that
            // HttpConfigurationUtil returns for this endpoint, key store and connection settings.
            HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
            HttpConfiguration httpConfig =
               HttpConfigurationUtil.getOrCreateCompiledHttpConfiguration(invSvcEndPoint,
                  vsphereKeyStore, connectionConfiguration);
            clientConfig.setHttpConfiguration(httpConfig);
            return clientConfig;
         }

         @Override
         public Class<?> getVersion() {
            // Every client from this factory is created with the version3 binding class.
            return version3.class;
         }

      };
   }
}
