package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vcde.common.services.authorization.AuthorizationConfig;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.authz.AuthorizationException;
import com.vmware.vsphere.common.authz.PermissionValidator;
import com.vmware.vsphere.common.authz.impl.PermissionValidatorImpl;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A wrapper implementation of the {@link PermissionValidator} interface which initializes the underlying
 * {@link PermissionValidator} implementation in the background, retrying until a SAML token is available.
 * Requests are rejected until the initialization has completed.
 *
 */
public class PermissionValidatorWrapperImpl implements PermissionValidator {

   private static final Logger logger = LoggerHelper.getLogger(PermissionValidatorWrapperImpl.class.getName());
   /**
    * Written only after permissionValidator is assigned, so a thread that reads true here also
    * sees the delegate.
    */
   private volatile boolean initialized = false;
   private volatile boolean contextInitialized = false;
   private volatile PermissionValidator permissionValidator;
   private static final int INITIALIZE_RETRY_INTERVAL_MS = 5000;
   private final Object lockObj = new Object();
   private ScheduledFuture<?> initTask;
   
   @Autowired
   private AuthorizationConfig authorizationConfig;

   @Autowired
   private SecurityTokenManager securityTokenManager;

   @Autowired
   private BackgroundExecutorService executor;

   public void init() {
      // With a delay of 0, the first run can start before contextInitialized is set. That run
      // returns, and the next run, 5000 ms later, does the work.
      initTask = executor.scheduleAtFixedRate(new Runnable() {
         public void run() {
            initialize();
         }
      }, 
      0 , INITIALIZE_RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
      
      // Set only after initTask is assigned, so initialize never reaches initTask.cancel while
      // initTask is still null.
      contextInitialized = true;
   }
   
   private void initialize() {
      // There is nothing to do if we are already initialized or the context is not initialized yet.
      if (initialized || !contextInitialized) {
         return;
      }
      
      // Synchronize ensures the initialization logic is run only once
      synchronized(lockObj) {
         
         // Once we are inside synchronized block, if we are not initialized yet,
         // try get the required SAML bearer token and authz client
         if (!initialized) {
            try {
               SamlToken token = securityTokenManager.getToken();
               if (token == null) {
                  logger.warn("Failed to obtain saml token for permission validator,will retry initialization.");
                  // Leaving initialized false keeps the task scheduled, so the next run tries
                  // again.
                  return;
               }
               AuthorizationServiceClient authzClient = authorizationConfig.retrieveClient(token);
               permissionValidator = new PermissionValidatorImpl(authzClient);
               // Assigned after permissionValidator. Both are volatile, so validate never sees
               // true with a null delegate.
               initialized = true;
               // Since we are all done, we can stop the initTask now.
               initTask.cancel(true);
               logger.debug("Initialized authzClient for permission validator.");
            } catch (Exception ex) {
               // Caught so the failure is only logged and the scheduled task keeps retrying.
               logger.debug(ex, "Failed to initialize authzClient for permission validator.");
            }
         }
      }
   }
   
   public boolean validate(String id, String userName, Set<String> groups, Set<String> privileges)
         throws AuthorizationException {
      if (!initialized) {
         // We are still not fully initialized so denying every single request right now.
         logger.warn("PermissionValidator is not yet initialized, " +
         		"rejecting the request for id: {0}, user: {1}", id, userName);
         // Denies the request rather than throwing while the delegate is missing.
         return false;
      }
      return permissionValidator.validate(id, userName, groups, privileges);
   }
}
