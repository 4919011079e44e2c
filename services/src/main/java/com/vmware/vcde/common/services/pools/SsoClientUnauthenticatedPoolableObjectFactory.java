/*
 * Supplies an Apache Commons Pool with SsoClient instances that are not logged in. makeObject
 * reads the SSO service registration from the LookupManager, takes the first admin and STS
 * endpoint URLs from it, and builds a client that trusts the vSphere trust store. No login step
 * follows. Validation always succeeds and activation and passivation only log, while destroyObject
 * still calls logout. Spring injects both collaborators, and they must be set before the first
 * client is created.
 */
package com.vmware.vcde.common.services.pools;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.security.KeyStore;

import org.apache.commons.pool.PoolableObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SsoClientUnauthenticatedPoolableObjectFactory implements
      PoolableObjectFactory<SsoClient> {

   private static final Logger logger = LoggerHelper
      .getLogger(SsoClientUnauthenticatedPoolableObjectFactory.class);

   @Autowired
   private LookupManager lookupManager;
   @Autowired
   private VSphereKeyStore vsphereKeyStore;

   public SsoClientUnauthenticatedPoolableObjectFactory() {
   }

   @Override
   public SsoClient makeObject() throws Exception {
      logger.trace("makeObject called");

      // Passes false, whereas the authenticated factory passes true for the same lookup.
      ServiceRegistration.Info ssoServiceInfo = lookupManager.getSsoServiceInfo(false);

      KeyStore trustStore = vsphereKeyStore.getTrustStore();

      String ssoAdminSvcUrl =
         getEndpointUrl(ssoServiceInfo, EndpointTypes.SSO_ADMIN).toString();
      String ssoStsSvcUrl =
         getEndpointUrl(ssoServiceInfo, EndpointTypes.SSO_STS).toString();

      // No login call is made before the client is returned to the pool.
      return new SsoClient(ssoAdminSvcUrl, ssoStsSvcUrl, trustStore);
   }

   /**
    * Returns the URL of the first endpoint of the given type.
    */
   private URI getEndpointUrl(ServiceRegistration.Info serviceInfo,
      ServiceRegistration.EndpointType endpointType) {
      // The first endpoint whose type string matches wins. If none matches, a RuntimeException
      // naming the type ends makeObject.
      for (ServiceRegistration.Endpoint endpoint : serviceInfo.getServiceEndpoints()) {
         if (endpoint.getEndpointType().getType().equals(endpointType.getType())) {
            return endpoint.getUrl();
         }
      }
      throw new RuntimeException("Service endpoint type " + endpointType + " not found.");
   }

   @Override
   public void destroyObject(SsoClient client) throws Exception {
      logger.trace("destroyObject called");
      // Exceptions from logout are not caught and reach the pool.
      client.logout();
   }

   @Override
   public boolean validateObject(SsoClient client) {
      logger.trace("validateObject called");
      // the ssoClient does not need to be refreshed.
      return true;
   }

   @Override
   public void activateObject(SsoClient client) throws Exception {
      logger.trace("activeateObject called");
   }

   @Override
   public void passivateObject(SsoClient client) throws Exception {
      logger.trace("passivateObject called");
   }

}
