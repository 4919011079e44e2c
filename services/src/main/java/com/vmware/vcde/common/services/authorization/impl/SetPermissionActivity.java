/*
 * Grants a role to a user or group on a resource as a two-phase activity. phaseBegin builds the
 * principal and the create spec from the stored PermissionInfo, starts an asynchronous create and
 * registers its future under a fixed key. phaseFinish reads that future and turns the outcome into
 * the activity's result, so it must run after phaseBegin. A rejected argument from the service is
 * reported as an unknown role, and other failures are reported as internal errors.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authz.PermissionTypes;
import com.vmware.cis.authz.Principal;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.authorization.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to create VC authz permission for provided resource with provided permission parameters
 */
public class SetPermissionActivity extends SimpleActivity<Void> {
  /**
   * Phases return the next step by calling the method on this shared instance, for example
   * PHASES.phaseFinish().
   */
  private static final SetPermissionActivity PHASES = Phases.of(SetPermissionActivity.class);
  private static final Logger logger = LoggerHelper.getLogger(SetPermissionActivity.class.getName());
  private static final String CREATE_PERMISSION_FUTURE = "CreatePermissionFuture";

  @Autowired
  private AuthzVapiFactory authzVapiFactory;

  private String resourceId;
  private PermissionInfo permissionInfo;

  /**
   * The no-argument constructor leaves resourceId and permissionInfo null, so phaseBegin only
   * works after the other constructor.
   */
  public SetPermissionActivity() {
  }

  public SetPermissionActivity(String resourceId, PermissionInfo pInfo) {
    // The activity gets a random id, and the resource id is passed to the parent as its second
    // argument.
    super(UUID.randomUUID().toString(), resourceId);
    this.resourceId = resourceId;
    this.permissionInfo = pInfo;
  }

  @Override
  public Phase phaseBegin() {
    DynamicID dynResourceId = new DynamicID();
    dynResourceId.setType("Any");
    dynResourceId.setId(resourceId);
    Principal cisPrincipal = new Principal();
    // isGroup decides whether the principal name goes into the group name or the user name, with
    // the matching principal type.
    if(permissionInfo.isGroup) {
      cisPrincipal.setType(Principal.Type.GROUP);
      cisPrincipal.setGroupName(permissionInfo.principal);
    } else {
    cisPrincipal.setType(Principal.Type.USER);
      cisPrincipal.setUserName(permissionInfo.principal);
    }

    // CIS API uses its own async futures (AsyncCallbackFuture) to get results from the responses for the simple activity back to the client
    try {
      PermissionTypes.CreateSpec createSpec = new PermissionTypes.CreateSpec();
      createSpec.setResourceId(dynResourceId);
      createSpec.setPrincipal(cisPrincipal);
      createSpec.setPropagate(permissionInfo.propagate);
      // Exactly one role is granted per call, wrapped as a single-element list.
      createSpec.setRoleId(Collections.singletonList(permissionInfo.roleId));
      logger.debug("Assigning new permission on object {0}: {1}.", resourceId, permissionInfo);
      AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      authzVapiFactory.getPermissionStub().create(createSpec, asyncCallback);
      registerFuture(CREATE_PERMISSION_FUTURE, asyncCallback);
      return PHASES.phaseFinish();
    } catch (ServiceUnavailable sue) {
      return finish(sue);
    } catch (Exception e) {
      logger.error("Error in creating new entity permission for {0}: {1}", resourceId, e);
      return finish(VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error,
          "Failed to assign new permission on an entity."));
    }
  }

  public Phase phaseFinish() {
    try {
      String permissionId = getFutureResult(CREATE_PERMISSION_FUTURE);
      logger.debug("Created new permission with id {0}: {1}", permissionId, permissionInfo);
    } catch (ExecutionException e) {
      // The service's InvalidArgument is taken to mean the role id was not accepted, so it
      // finishes the activity with NotFound and role_not_found, naming the role id.
      if(e.getCause() instanceof InvalidArgument) {
        return finish(VapiErrorBuilder.build(NotFound.class, MessageKeys.role_not_found, permissionInfo.roleId));
      }
      logger.error("Error in creating new entity permission for {0}: {1}", resourceId, e.getCause());
      return finish(VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error,
          "Failed to assign new permission on an entity."));
    }
    return finish();
  }
}
