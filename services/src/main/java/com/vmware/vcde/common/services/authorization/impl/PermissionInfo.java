/*
 * Immutable value object for one permission: the resource, the principal's name, whether the
 * principal is a group, a role id and the propagate flag. Fields are public and final, and
 * toString gives a readable form.
 */
package com.vmware.vcde.common.services.authorization.impl;

import java.io.Serializable;

/**
 * {@code PermissionInfo} contains the permission object required for list and set activities in Authorization
 *
 */
public class PermissionInfo implements Serializable {

   private static final long serialVersionUID = 1023081531915885730L;
   
   public final String resourceId;
   public final String principal;
   public final Boolean isGroup;
   public final String roleId;   
   public final Boolean propagate;
   
   public PermissionInfo(String resourceId, String principal, Boolean isGroup, String roleId, Boolean propagate) {
   	this.resourceId = resourceId;
   	this.principal = principal;
   	this.isGroup = isGroup;
   	this.roleId = roleId;
   	this.propagate = propagate;
   }
   
   @Override
   public String toString() {
   	// Produces, for example, PermissionInfo [resourceId=r1, principal=u1, isGroup=false, roleId=x,
   	// propagate=true]; null fields print as null.
   	return new StringBuilder("PermissionInfo [resourceId=") //$NON-NLS-1$
   			.append(resourceId)
   			.append(", principal=") //$NON-NLS-1$
   			.append(principal)
   			.append(", isGroup=") //$NON-NLS-1$
   			.append(isGroup)
   			.append(", roleId=") //$NON-NLS-1$
   			.append(roleId)
   			.append(", propagate=") //$NON-NLS-1$
   			.append(propagate)
   			.append("]") //$NON-NLS-1$
   			.toString();
   }
}
