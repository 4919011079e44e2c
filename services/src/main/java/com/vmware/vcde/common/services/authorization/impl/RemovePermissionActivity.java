/*
 * Removes one principal's permission from a resource as a two- or three-step activity that runs
 * phase by phase. phaseBegin starts an asynchronous query of the permissions set directly on the
 * resource and registers its future. phaseDeletePermission reads that result, starts an
 * asynchronous delete for the first entry whose principal matches and registers that future.
 * phaseFinish reads the delete result. The query and delete futures pass between phases under
 * fixed keys, so the phases must run in this order. A missing permission counts as success, and
 * other failures finish the activity with an error.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authz.PermissionTypes;
import com.vmware.cis.authz.Principal;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.authorization.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity that deletes the permission of the provided principal on the provided entity
 */
public class RemovePermissionActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerHelper.getLogger(RemovePermissionActivity.class.getName());

   /**
    * Each phase returns the next one by calling the matching method on this shared instance, for
    * example PHASES.phaseFinish(id), instead of running it directly.
    */
   private static final RemovePermissionActivity PHASES = Phases.of(RemovePermissionActivity.class);
   /**
    * The same key must be used in registerFuture and getFutureResult, or the later phase cannot
    * find the earlier result.
    */
   private static final String QUERY_PERMISSIONS_FUTURE = "QueryPermissionsFuture";
   private static final String DELETE_PERMISSION_FUTURE = "DeletePermissionFuture";

   @Autowired
   private AuthzVapiFactory authzVapiFactory;

   private String resourceId;
   private Principal principal;

   /**
    * The no-argument constructor leaves resourceId and principal null, so phaseBegin only works
    * after the other constructor.
    */
   public RemovePermissionActivity() {
   }

   public RemovePermissionActivity(String resourceId, Principal principal) {
      // The activity gets a random id and uses the resource id as its second argument.
      super(UUID.randomUUID().toString(), resourceId);
      this.resourceId = resourceId;
      this.principal = principal;
   }

   @Override
   public Phase phaseBegin() {
      try {
         DynamicID dynResourceId = new DynamicID();
         dynResourceId.setType("Any");
         dynResourceId.setId(resourceId);

         PermissionTypes.QuerySpec querySpec = new PermissionTypes.QuerySpec();
         querySpec.setResourceId(dynResourceId);
         // With inheritance off, only permissions set directly on this resource are returned, not
         // those inherited from parents.
         querySpec.setInheritance(false);

         // CIS API uses its own async futures (AsyncCallbackFuture) to get results from the responses for the simple activity back to the
         // client
         AsyncCallbackFuture<List<PermissionTypes.Info>> asyncCallback = new AsyncCallbackFuture<>();
         authzVapiFactory.getPermissionStub().queryDetail(querySpec, asyncCallback);
         registerFuture(QUERY_PERMISSIONS_FUTURE, asyncCallback);
         return PHASES.phaseDeletePermission();
      } catch (Error error) {
         return finish(error);
      } catch (Exception e) {
         logger.error("Error during querying permissions on resourceId {0}: {1}", resourceId, e);
         return finish(VapiErrorBuilder.build(InternalServerError.class,
                  MessageKeys.unexpected_authz_error,
                  "Failed to query entity permissions."));
      }
   }

   public Phase phaseDeletePermission() {
      List<PermissionTypes.Info> infoList;
      try {
         infoList = getFutureResult(QUERY_PERMISSIONS_FUTURE);
      } catch (Exception e) {
         logger.error("Error in fetching permissions on resourceId {0}: {1}", resourceId, e);
         return finish(VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error,
                  "Failed to fetch entity permissions."));
      }
      // Only the first entry whose principal matches is deleted, because the loop returns as soon
      // as a delete is started. A synchronous NotFound makes the loop move on to the next entry
      // instead.
      if (infoList != null && !infoList.isEmpty()) {
         for (PermissionTypes.Info info : infoList) {
            if (principal.equals(info.getPrincipal())) {
               AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
               try {
                  authzVapiFactory.getPermissionStub().delete(info.getId(), asyncCallback);
                  registerFuture(DELETE_PERMISSION_FUTURE, asyncCallback);
                  return PHASES.phaseFinish(info.getId());
               } catch (NotFound nf) {
                  logger.warn("Permission id {0} not found, ignoring delete", info.getId());
               } catch (ServiceUnavailable serviceUnavailable) {
                  return finish(serviceUnavailable);
               } catch (Exception e) {
                  return finish(VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error,
                           "Failed to delete permission on an entity."));
               }
            }
         }
      }
      // An empty or null list, or no matching entry, finishes the activity with success.
      logger.info("Found no permission to delete for resource {0} and principal {1}", resourceId, principal);
      return finish();
   }

   public Phase phaseFinish(String permissionId) {
      try {
         getFutureResult(DELETE_PERMISSION_FUTURE);
         logger.debug("Deleted permission with id {0}", permissionId);
      } catch (ExecutionException e) {
         // A NotFound during the delete means the permission is already gone, so the activity ends
         // with success. Any other cause is reported as an internal server error.
         if (e.getCause() instanceof NotFound) {
            logger.warn("Permission {0} no longer exists, ignoring delete.", permissionId);
            return finish();
         }
         logger.error("Error in deleting entity permission for {0}: {1}", resourceId, e.getCause());
         return finish(VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error,
                  "Failed to delete permission on an entity."));
      }
      return finish();
   }

}
