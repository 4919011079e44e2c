/*
 * Supplies an Apache Commons Pool with Vmomi clients created against the Lookup Service URI read
 * from the injected library configuration. Each client uses a cached local HTTP configuration
 * built from the injected key store and connection settings. The pool drives the lifecycle:
 * makeObject builds a client, destroyObject shuts it down, and the remaining callbacks only log. A
 * failed shutdown is logged at trace level and swallowed, so destroying a client never raises an
 * error to the pool. Spring must inject all three fields before the first makeObject call.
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

public class CmClientPoolableObjectFactory implements PoolableObjectFactory<Client> {

   private final static Logger logger = LoggerHelper.getLogger(CmClientPoolableObjectFactory.class
      .getName());                                                          

   @Autowired
   private VsphereCsLibConfig vsphereCsLibConfig;
   @Autowired
   private VSphereKeyStore vsphereKeyStore;
   @Autowired
   private ConnectionConfiguration connectionConfiguration;

   public CmClientPoolableObjectFactory() {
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

      // Creation failures are not caught here and reach the pool as exceptions from makeObject.
      return LookupUtil.createVmomiClient(lsUri, clientConfig);
   }

   @Override
   public void destroyObject(Client client) throws Exception {
      logger.trace("destroyObject called");
      try {
      client.shutdown();
      } catch (Exception e) {
    	  // The exception is swallowed after trace logging, so destroyObject returns normally even
    	  // when shutdown fails.
    	  logger.trace(e, "Client fails to shutdown");
      }
   }

   @Override
   public boolean validateObject(Client client) {
      logger.trace("validateObject called");
      // There is no health check, so a client stays in rotation until the pool destroys it.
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
