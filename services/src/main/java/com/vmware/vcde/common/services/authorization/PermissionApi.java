/*
 * Declares asynchronous permission operations keyed by a dynamic ID: setting, removing and listing
 * permissions, and checking whether a user or their groups hold privileges on a resource, each
 * answered through a ListenableFuture.
 */
package com.vmware.vcde.common.services.authorization;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcde.common.services.authorization.impl.PermissionInfo;

import java.util.List;

public interface PermissionApi {

    /**
     * Reserved dynamic ID value "Any", kept here so callers share one spelling.
     */
    public static final String DYNAMICID_ANY_TYPE = "Any";

    public ListenableFuture<Void> set(String dynamicId, PermissionInfo permissionInfo);

    public ListenableFuture<Void> remove(String dynamicId, String principal, boolean isGroup);

    public ListenableFuture<List<PermissionInfo>> list(String dynamicId);

    public ListenableFuture<Boolean> hasPrivileges(String resourceId, String userName,
                                                   List<String> groupNames, List<String> privileges);

}
