/*
 * Supplies an Apache Commons Pool with SsoClient instances logged in as the solution user.
 * makeObject reads the SSO service registration from the LookupManager and picks the admin and STS
 * endpoint URLs from it. It then builds a client that trusts the vSphere trust store and has the
 * SecurityTokenManager log it in before returning it. validateObject treats a client as usable
 * only while refresh succeeds, and destroyObject logs it out. Spring injects all three
 * collaborators, and they must be set before the pool creates its first client.
 */
package com.vmware.vcde.common.services.pools;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.security.KeyStore;

import org.apache.commons.pool.PoolableObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SsoClientAuthenticatedPoolableObjectFactory implements
      PoolableObjectFactory<SsoClient> {

   private static final Logger logger = LoggerHelper
      .getLogger(SsoClientAuthenticatedPoolableObjectFactory.class);

   @Autowired
   private LookupManager lookupManager;
   @Autowired
   private SecurityTokenManager securityTokenManager;
   @Autowired
   private VSphereKeyStore vsphereKeyStore;

   public SsoClientAuthenticatedPoolableObjectFactory() {
   }

   @Override
   public SsoClient makeObject() throws Exception {
      logger.trace("makeObject called");

      // Passes true to getSsoServiceInfo, whereas the unauthenticated factory passes false for the
      // same lookup.
      ServiceRegistration.Info ssoServiceInfo = lookupManager.getSsoServiceInfo(true);

      KeyStore trustStore = vsphereKeyStore.getTrustStore();

      // Both URLs come from the same registration. If either endpoint type is missing,
      // getEndpointUrl throws and no client is created.
      String ssoAdminSvcUrl =
         getEndpointUrl(ssoServiceInfo, EndpointTypes.SSO_ADMIN).toString();
      String ssoStsSvcUrl =
         getEndpointUrl(ssoServiceInfo, EndpointTypes.SSO_STS).toString();

      SsoClient ssoClient = new SsoClient(ssoAdminSvcUrl, ssoStsSvcUrl, trustStore);

      // Login happens before the client enters the pool, so any failure here propagates from
      // makeObject and the new SsoClient is never returned.
      securityTokenManager.loginAsSolution(ssoClient);

      return ssoClient;
   }

   /**
    * Returns the URL of the first endpoint of the given type.
    */
   private URI getEndpointUrl(ServiceRegistration.Info serviceInfo,
      ServiceRegistration.EndpointType endpointType) {
      // Endpoint types are matched by comparing their type strings. When several endpoints match,
      // the first in the order getServiceEndpoints returns them wins.
      for (ServiceRegistration.Endpoint endpoint : serviceInfo.getServiceEndpoints()) {
         if (endpoint.getEndpointType().getType().equals(endpointType.getType())) {
            return endpoint.getUrl();
         }
      }
      // An unmatched type ends in a RuntimeException naming that type, which makeObject does not
      // catch.
      throw new RuntimeException("Service endpoint type " + endpointType + " not found.");
   }

   @Override
   public void destroyObject(SsoClient client) throws Exception {
      logger.trace("destroyObject called");
      // Logout exceptions are not caught and reach the pool.
      client.logout();
   }

   @Override
   public boolean validateObject(SsoClient client) {
      logger.trace("validateObject called");
      boolean result = true;
      // Only SsoClientException marks the client invalid; any other runtime exception from refresh
      // escapes validateObject.
      try {
         // the client is valid if its session can be refreshed.
         client.refresh();
      } catch (SsoClient.SsoClientException e) {
         result = false;
         // The stack trace is logged only when trace logging is enabled; otherwise the warning
         // shows just the exception's string form.
         if (logger.isTraceEnabled()) {
            logger.warn(e, "...error validating SsoClient");
         } else {
            logger.warn("...error validating SsoClient: {0}", e.toString());
         }
      }
      return result;
   }

   @Override
   public void activateObject(SsoClient client) throws Exception {
      logger.trace("activateObject called");
   }

   @Override
   public void passivateObject(SsoClient client) throws Exception {
      logger.trace("passivateObject called");
   }

}
