/*
 * Supplies an Apache Commons Pool with Vmomi clients built against the Lookup Service URI from the
 * injected library configuration. makeObject pairs that URI with a cached local HTTP
 * configuration, which is derived from the injected key store and connection settings.
 * destroyObject shuts the client down and hands any failure back to the pool. Validation always
 * reports success, and activation and passivation only log, so a pooled client is never checked or
 * reset between borrowings. Spring must populate the three injected fields before the pool first
 * calls makeObject.
 */
package com.vmware.vcde.common.services.pools;

import com.vmware.vcde.common.services.VsphereCsLibConfig;
import com.vmware.vcde.common.services.ssl.HttpConfigurationUtil;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;

import org.apache.commons.pool.PoolableObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates pooled Vmomi clients against the Lookup Service URI. Unlike
 * CmClientPoolableObjectFactory, a failure while shutting down a client is
 * rethrown to the pool.
 */
public class CmAuthenticatedClientPoolableObjectFactory implements PoolableObjectFactory<Client> {

   private final static Logger logger = LoggerHelper.getLogger(CmAuthenticatedClientPoolableObjectFactory.class
         .getName());

   /**
    * Source of getLsUri, the single address that every client from this factory connects to.
    */
   @Autowired
   private VsphereCsLibConfig vsphereCsLibConfig;
   @Autowired
   private VSphereKeyStore vsphereKeyStore;
   @Autowired
   private ConnectionConfiguration connectionConfiguration;

   public CmAuthenticatedClientPoolableObjectFactory() {
   }

   @Override
   public Client makeObject() throws Exception {
      logger.trace("makeObject called");

      // Set up HTTP configuration.
      HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
      clientConfig.setHttpConfiguration(HttpConfigurationUtil
         .getCachedLocalHttpConfiguration(vsphereKeyStore, connectionConfiguration));

      // Lookup Service URI the client is created against.
      URI lsUri = vsphereCsLibConfig.getLsUri();
      logger.debug("lsUri:" + lsUri);

      return LookupUtil.createVmomiClient(lsUri, clientConfig);
   }

   @Override
   public void destroyObject(Client client) throws Exception {
      logger.trace("destroyObject called");
      try {
         // If shutdown throws, the exception is logged only at trace level and then rethrown, so
         // the pool receives the original exception from destroyObject.
         client.shutdown();
      } catch (Exception e) {
         logger.trace(e, "Unable to destroy object.");
         throw e;
      }
   }

   @Override
   public boolean validateObject(Client client) {
      logger.trace("validateObject called");
      // Always true, so a pool set to test on borrow or return never rejects a client through this
      // check, whatever state its connection is in.
      return true;
   }

   @Override
   public void activateObject(Client client) throws Exception {
      logger.trace("activeateObject called");
   }

   @Override
   public void passivateObject(Client client) throws Exception {
      logger.trace("passivateObject called");
   }

}
