/*
 * Implements the permission API by wrapping each call's arguments in a new activity and submitting
 * it to the shared executor. Each method returns the executor's future without waiting on it.
 * Setting, removing, listing and privilege checks each use their own activity class.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cis.authz.Principal;
import com.vmware.vcde.common.services.authorization.PermissionApi;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PermissionImpl implements PermissionApi {
	
	@Autowired
    private SimpleActivityExecutor executor;

	@Override
	public ListenableFuture<Void> set(final String resourceId, final PermissionInfo permissionInfo) {
		final SetPermissionActivity activity = new SetPermissionActivity(resourceId, permissionInfo);
        return executor.submit(activity);
	}

	@Override
	public ListenableFuture<Void> remove(final String resourceId, final String principalName, final boolean isGroup) {
		// Builds the principal from the name and flag: a group name with type GROUP when isGroup
		// is true, otherwise a user name with type USER.
		final Principal principal = new Principal();
		if(isGroup) {
			principal.setGroupName(principalName);
			principal.setType(Principal.Type.GROUP);
		} else {
			principal.setUserName(principalName);
			principal.setType(Principal.Type.USER);
		}
		
		final RemovePermissionActivity activity = new RemovePermissionActivity(resourceId, principal);
        return executor.submit(activity);
	}

	@Override
	public ListenableFuture<List<PermissionInfo>> list(final String resourceId) {
        final GetPermissionsActivity activity = new GetPermissionsActivity(resourceId);
        return executor.submit(activity);
	}

    @Override
    public ListenableFuture<Boolean> hasPrivileges(String resourceId, String userName, List<String> groupNames, List<String> privileges) {
        final HasPrivilegesActivity activity = new HasPrivilegesActivity(resourceId, userName, groupNames, privileges);
        return executor.submit(activity);
    }
}
