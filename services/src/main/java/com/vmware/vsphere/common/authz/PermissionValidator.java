package com.vmware.vsphere.common.authz;

import java.util.Set;

/**
 * Checks whether a user, directly or through a group, holds privileges on an object.
 */
public interface PermissionValidator {

   /**
    * @param id the id of the object
    * @param userName the user, "domain\\name"
    * @param groups the user's groups, "domain\\name"
    * @param privileges the privileges that must all be held
    * @return true when every privilege is held on the object
    * @throws AuthorizationException when the check cannot be made
    */
   boolean validate(String id, String userName, Set<String> groups, Set<String> privileges)
         throws AuthorizationException;
}
