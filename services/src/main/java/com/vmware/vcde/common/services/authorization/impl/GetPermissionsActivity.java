/*
 * Lists the permissions on one resource as a three-phase activity. phaseBegin sends an
 * asynchronous detail query, phaseQueryPermissions reads the registered future, and
 * phaseReturnPermissionInfoList turns each returned entry into a PermissionInfo. Every path ends
 * in finish with either a list or an error. The raw query result is kept in a field between the
 * second and third phases.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authz.PermissionTypes;
import com.vmware.cis.authz.Principal;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.authorization.MessageKeys;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class GetPermissionsActivity extends SimpleActivity<List<PermissionInfo>> {

	/**
	 * Phase handle used to name the next phase to run.
	 */
	private static final GetPermissionsActivity PHASES = Phases.of(GetPermissionsActivity.class);
	private static final Logger logger = LoggerHelper.getLogger(GetPermissionsActivity.class.getName());
	private static final String QUERY_PERMISSIONS_FUTURE = "QueryPermissionsFuture";
	
	@Autowired
	private AuthzVapiFactory authzVapiFactory;
	
	private String resourceId;
    /**
     * Set by phaseQueryPermissions and read by phaseReturnPermissionInfoList, so those phases must
     * run in that order.
     */
    private List<PermissionTypes.Info> result;

	public GetPermissionsActivity() {
	}
	
	/**
	 * Gives the activity a random UUID as its id, alongside the resource id.
	 */
	public GetPermissionsActivity(final String resourceId) {
		super(UUID.randomUUID().toString(), resourceId);
		this.resourceId = resourceId;
	}
	
	public Phase phaseBegin() {
		try {
			DynamicID dynResourceId = new DynamicID();
			dynResourceId.setType("Any");
			dynResourceId.setId(resourceId);
			
		    PermissionTypes.QuerySpec querySpec = new PermissionTypes.QuerySpec();
            querySpec.setResourceId(dynResourceId);
            // With inheritance off, the query does not ask for permissions inherited from
            // elsewhere.
            querySpec.setInheritance(false);
            
            AsyncCallbackFuture<List<PermissionTypes.Info>> asyncCallback = new AsyncCallbackFuture<>();
            authzVapiFactory.getPermissionStub().queryDetail(querySpec, asyncCallback);
            
            // Stores the future under a fixed key so the next phase can fetch it with the same
            // key.
            registerFuture(QUERY_PERMISSIONS_FUTURE, asyncCallback);
            
            return PHASES.phaseQueryPermissions();
        } catch (final ServiceUnavailable ex) {
            return finish(ex);
        } catch (final Exception ex) {
            logger.error("Error during querying permissions on resourceId {0}: {1}", resourceId, ex);
            return finish(VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error, "Failed to query entity permissions."));
        }
	}
	
	/**
     * Processes the results.
     * @return phase to return result
     */
    public Phase phaseQueryPermissions() {
        try {
            result = getFutureResult(QUERY_PERMISSIONS_FUTURE);
        } catch (final Exception ex) {
            logger.error("Error in fetching permissions on resourceId {0}: {1}", resourceId, ex);
            return finish(VapiErrorBuilder.build(InternalServerError.class, MessageKeys.unexpected_authz_error, "Failed to fetch entity permissions."));
        }
        // A null or empty result finishes at once with an empty list and skips the mapping phase.
        if (result == null || result.isEmpty()) {
        	return finish(Collections.emptyList());
        } else {
        	return PHASES.phaseReturnPermissionInfoList();
        }
    }
    
    public Phase phaseReturnPermissionInfoList() {
    	List<PermissionInfo> permissions = new ArrayList<>();
    	for(PermissionTypes.Info pInfo : result) {
    		// A GROUP principal supplies its group name and any other type its user name; only the
    		// first role id of each entry is kept.
    		Boolean isGroup = Principal.Type.GROUP.equals(pInfo.getPrincipal().getType()); 
    		String principalName = isGroup ? pInfo.getPrincipal().getGroupName() : pInfo.getPrincipal().getUserName();
    		PermissionInfo info = new PermissionInfo(resourceId, principalName, isGroup, pInfo.getRoleId().get(0), pInfo.getPropagate());
    		permissions.add(info);
    	}
    	logger.debug("Permissions defined on resource {0} are {1}", resourceId, permissions);
    	return finish(permissions);
    }
    
}
