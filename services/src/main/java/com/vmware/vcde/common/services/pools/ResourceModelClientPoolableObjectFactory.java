/*
 * Supplies an Apache Commons Pool with ResourceModelClient instances that are already logged in to
 * the Data Service. makeObject builds a client from the three injected collaborators and calls
 * login. login resolves the Data Service endpoint, opens a connection and creates a session whose
 * security context the resource model stub uses. validateObject checks that session through
 * refresh, and destroyObject ends it through logout. Activation and passivation only log, so a
 * client keeps its session between borrowings.
 */
package com.vmware.vcde.common.services.pools;

import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.apache.commons.pool.PoolableObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates pooled, logged-in resource model clients.
 * 
 */
public class ResourceModelClientPoolableObjectFactory implements
      PoolableObjectFactory<ResourceModelClient> {

   private final static Logger logger = LoggerHelper.getLogger(ResourceModelClientPoolableObjectFactory.class.getName());

   @Autowired
   private LookupManager lookupManager;

   @Autowired
   private SecurityTokenManager securityTokenManager;

   @Autowired
   private VSphereKeyStore vSphereKeyStore;

   public ResourceModelClientPoolableObjectFactory() {
   }
   
   @Override 
   public ResourceModelClient makeObject() throws Exception {
      logger.trace("makeObject called");
      ResourceModelClient dsClient = new ResourceModelClient(lookupManager, securityTokenManager, vSphereKeyStore);
      // login must succeed before the client is handed out, because query depends on the resource
      // model stub that login creates. A login failure propagates and no client is returned.
      dsClient.login();
      return dsClient;
   }

   @Override
   public void destroyObject(ResourceModelClient client) throws Exception {
      logger.trace("destroyObject called");
      try {
         // logout deletes the session and then disconnects in a finally block. An exception from
         // either step is logged at trace level and not rethrown.
         client.logout();
      } catch (Exception ex) {
         // don't rethrow exception
         logger.trace(ex, "Error logging out");
      }
   }

   @Override
   public boolean validateObject(ResourceModelClient client) {
      logger.trace("validateObject called");
      try {
         // refresh fetches the current session through the session stub, so any exception from
         // that call marks the client invalid.
         client.refresh();
         logger.trace("...client is valid.");
         return true;
      } catch (Exception e) {
         if (logger.isTraceEnabled()) {
            logger.warn(e, "...client is invalid");
         } else {
            logger.warn("...client is invalid: {0}", e.toString());
         }
         return false;
      }
   }

   @Override
   public void activateObject(ResourceModelClient client) throws Exception {
      logger.trace("activateObject called");
   }

   @Override
   public void passivateObject(ResourceModelClient client) throws Exception {
      logger.trace("passivateObject called");
   }
}
