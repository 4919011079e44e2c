package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.authorization.AuthorizationServiceUtil;
import com.vmware.vcde.common.services.authorization.MessageKeys;
import com.vmware.vcde.common.services.exceptions.TokenProviderException;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.dataservice.accesscontrol.AclMapping;
import com.vmware.vim.binding.dataservice.accesscontrol.Principal;
import com.vmware.vim.binding.dataservice.accesscontrol.Role;
import com.vmware.vim.binding.dataservice.fault.NotFoundFault;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.AccessControlImpl;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring component that keeps a child object's permissions in step with the permissions its parent
 * marks to propagate. Authorization failures reach callers as vAPI errors built by
 * handleException.
 */
@Component
public class VdcStaticPermissionPropagationUtil
{
   private static final Logger logger =
      LoggerHelper.getLogger(VdcStaticPermissionPropagationUtil.class.getName());

   @Autowired
   private AuthorizationServiceUtil authzServiceUtil;

   @Autowired
   private LookupManager lookupManager;

   /**
    * Get all the permissions associated with the specified object
    *
    * @param objectId id of the object whose permissions needs to be returned.
    * @return list of all the permissions associated with the given object.
    */
   public AccessControl[] getPermissionsForObject(URI objectId)
   {
      try {
         AuthorizationServiceClient authzSvcClient = authzServiceUtil.getAuthorizationServiceClient();
         Collection<AclMapping> aclMappingList = authzSvcClient.getPermissions(objectId);
         AccessControl[] accessControlList = null;
         for (AclMapping aclMapping : aclMappingList) {
            // Only the mapping for this exact document is used, and the first match wins. If none
            // matches, null is returned, so callers must handle null as well as an empty array.
            if (aclMapping.getDocument().equals(objectId)) {
               accessControlList = aclMapping.getAccessControlList();
               if (accessControlList != null) {
                  logger.debug("Received {0} permissions for entity {1}",
                     accessControlList.length, objectId);
               } else {
                  logger.error("Received null AccessControl array in the AclMapping for entity {0}", objectId);
               }
               break;
            }
         }
         return accessControlList;
      } catch (Exception e) {
         logger.error(e, "Error getting permissions of the object");
         throw handleException(e);
      }
   }

   /**
    * Add the permissions to specified object. This method internally calls
    * AuthorizationServiceClient#addAccessControlList.
    *
    * Pass only the new permissions as part of this method.
    * Nothing is added when the object id or the list is missing or empty.
    *
    * @param objectId object to add the permissions to
    * @param aclList permissions to add
    */
   private void addPermissionsToObject(URI objectId, List<AccessControl> aclList)
   {
      try {
         // An empty list skips the service call entirely.
         if (objectId == null || aclList == null || aclList.size() <= 0) {
            logger.warn("Input parameters are empty: ObjectId = {0}, aclList size = {1} ", objectId,
               (aclList == null ? "Null" : aclList.size()));
            return;
         }

         AuthorizationServiceClient authzSvcClient = authzServiceUtil.getAuthorizationServiceClient();
         authzSvcClient.addAccessControlList(objectId, aclList);
      } catch (NotFoundFault nff) {
         logger.warn("Could not find the specified object {0}", objectId);
      } catch (Exception e) {
         logger.error(e, "Error adding permissions of the object");
         throw handleException(e);
      }
   }

   /**
    * Reset the permissions to the specified object. Takes in a list of permissions to be
    * set on the specified object. It internally calls AuthorizationServiceClient#resetAccess.
    *
    * @param objectId object whose permissions are reset
    * @param aclList permissions to set on the object
    */
   public void resetPermissionsToObject(URI objectId, List<AccessControl> aclList) {
      try {
         // Unlike addPermissionsToObject, an empty list is not skipped. It is passed to
         // resetAccess as is.
         if (objectId == null || aclList == null) {
            logger.warn("Input parameters are empty: ObjectId = {0}, aclList size = {1} ", objectId,
               (aclList == null ? "Null" : aclList.size()));
            return;
         }

         AuthorizationServiceClient authzSvcClient = authzServiceUtil.getAuthorizationServiceClient();
         authzSvcClient.resetAccess(objectId, aclList);
         logger.debug("Reset permissions on object: {0} with aclList: {1}", objectId, aclList);
      } catch (AuthorizationClientException | TokenProviderException e) {
         logger.error(e, "Error getting permissions of the object");
         throw handleException(e);
      } catch (NotFoundFault nff) {
         logger.warn("Could not find the specified object {0}", objectId);
      }
   }

   /**
    * Copies the parent's propagating permissions onto the child. Null entries and entries not
    * marked to propagate are skipped. A parent with no permissions adds nothing.
    */
   public void propagatePermissionsOnAttachChildEntity(URI parentDocId, URI childDocId)
   {
      AccessControl[] parentVdcPermissions = getPermissionsForObject(parentDocId);

      if (parentVdcPermissions == null || parentVdcPermissions.length <= 0) {
         return;
      }
      List<AccessControl> childAclList = new ArrayList<>();

      for(AccessControl accessControl : parentVdcPermissions) {
         if (accessControl == null) {
            logger.trace("AccessControl received is null");
            continue;
         }
         if (!accessControl.isPropagate()) {
            continue;
         }
         childAclList.add(accessControl);
         logger.trace("Adding permission: {0} from parent: {1} to child: {2}",
            accessControl, parentDocId, childDocId);
      }
      // An InvalidArgument here is the form handleException maps to. The fallback strips ACLs
      // whose roles no longer exist from the parent and retries the child with the rest. If every
      // role is known, the child gets nothing.
      try {
         addPermissionsToObject(childDocId, childAclList);
      } catch (InvalidArgument iae) {
         logger.error("InvalidArument exception thrown while adding permissions to child {0} " +
            "with message {1} ", childDocId, iae.getLocalizedMessage());
         findAndRemoveAclsWithInvalidRoles(parentDocId, parentVdcPermissions, childDocId, childAclList);
      }
   }

   /**
    * Removes from the child every principal that holds a propagating permission on the parent, by
    * resetting the child to what remains. A child with no permission data, or a parent with none,
    * is left alone. An empty child list still leads to a reset with an empty list.
    */
   public void removePropagatedPermissionsFromChild(URI parentObjectId, URI childId) {
      AccessControl[] currentChildEntityPermissions = getPermissionsForObject(childId);
      if (currentChildEntityPermissions == null) {
         return;
      }
      AccessControl[] parentEntityPermissions = getPermissionsForObject(parentObjectId);
      if (parentEntityPermissions == null || parentEntityPermissions.length <= 0) {
         return;
      }
      Map<String, AccessControl> deltaMap = findChangedPermissions(parentEntityPermissions, new AccessControl[0]);
      // Empty new permissions: all propagated parent permissions are removed from the child
      updateChildObjectPermissions(childId, currentChildEntityPermissions, deltaMap, true);
   }

   /**
    * Compares the old list of Accesscontrol objects with the new list
    * and finds out the delta between the two lists.
    *
    * This method makes use of maps keyed by principal name to compute
    * the delta between the supplied Access control objects.
    *
    * It will add user permissions which are only 'added' to the
    * new permissions and not part of the old one or user permissions which
    * are marked to be propagated.
    *
    * @param oldAccessControl previous permissions
    * @param newAccessControl current permissions
    * @return map from principal name to the permission to propagate, or null if it is to be removed
    */
   public Map<String, AccessControl> findChangedPermissions(AccessControl[] oldAccessControl,
                                                                 AccessControl[] newAccessControl)
   {
      // Neither array may hold null entries or entries without a principal. Example: old {A
      // propagate, B propagate} and new {B not propagated, C propagate} give {A: null, B: null, C:
      // C}. A principal that propagates in new always maps to its new entry, whatever old held.
      Map<String, AccessControl> newPermissionMap = convertAccessControlListToMap(newAccessControl);
      Map<String, AccessControl> deltaMap = new HashMap<>();
      assert (oldAccessControl != null);
      assert (newAccessControl != null);
      if (oldAccessControl.length == 0) {
         // oldAccessControl has no permissions defined, so all given accessControls are new and to be propagated
         for (AccessControl accessControl : newAccessControl) {
            Principal userGroup = accessControl.getPrincipal();
            if (accessControl.isPropagate())
               deltaMap.put(userGroup.getName(), accessControl);
         }
         return deltaMap;
      }
      if (newAccessControl.length == 0) {
         // newAccessControl has no permissions defined, so permissions in oldAccessControl should be removed from children
         for (AccessControl accessControl : oldAccessControl) {
            Principal userGroup = accessControl.getPrincipal();
            if (accessControl.isPropagate())
               deltaMap.put(userGroup.getName(), null);
         }
         return deltaMap;
      }
      // Some permissions exist on parent, so we compare permissions between old and new to see the delta
      for (AccessControl oldPermission : oldAccessControl) {
         Principal oldPrincipal = oldPermission.getPrincipal();
         if (!newPermissionMap.containsKey(oldPrincipal.getName())) {
            // Case 1: Old permission not present in new permissionMap,
            // A. Check if the permission is set to be propagated or not.
            // B. If it is not set to be propagated, then no propagation required,
            //    so it is not added to the delta map.
            // C. If it is set to be propagated, then we put a mapping from its
            //    principal -> null into the delta map so that our logic for propagation will remove these privileges
            if (oldPermission.isPropagate()) {
               deltaMap.put(oldPrincipal.getName(), null);
            }
            continue;
         } else {
            AccessControl newPermission = newPermissionMap.get(oldPrincipal.getName());
            if (newPermission.isPropagate()) {
               // Permission to be propagated, the delta we send to the child can be new permission's map
               deltaMap.put(oldPrincipal.getName(), newPermission);
            } else if (oldPermission.isPropagate() && !newPermission.isPropagate()) {
               // Previous permission was to be propagated, but current not to be propagated.
               // Remove the mapping corresponding to this
               deltaMap.put(oldPrincipal.getName(), null);
            } else if (!oldPermission.isPropagate() && !newPermission.isPropagate()) {
               // Permission was not to be propagated previously, nor is it to be propagated currently.
            }
         }
      }
      // Take all permission markers to be propagated from the new LIST of AccessControl objects, and set that as the delta
      Map<String, AccessControl> oldPermissionMap = convertAccessControlListToMap(oldAccessControl);
      for (AccessControl newPermission : newAccessControl) {
         Principal newPrincipal = newPermission.getPrincipal();
         // Principals present in old were settled by the loop above. This adds only newcomers that
         // propagate.
         if (!oldPermissionMap.containsKey(newPrincipal.getName()) && newPermission.isPropagate()) {
            deltaMap.put(newPrincipal.getName(), newPermission);
         }
      }
      return deltaMap;
   }

   /**
    * A missing map, a missing docId key or a null value all count as no permissions. When both
    * sides are empty the result is an empty map.
    */
   public Map<String, AccessControl> findChangedObjectPermissions(String docId,
                                                                  Map<String, AccessControl[]> oldPermissionMap,
                                                                  Map<String, AccessControl[]> newPermissionMap)
   {
      if (oldPermissionMap == null) {
         oldPermissionMap = new HashMap<>();
      }
      AccessControl[] oldPermissions = new AccessControl[0];
      if (oldPermissionMap.containsKey(docId) && oldPermissionMap.get(docId) != null) {
         oldPermissions = oldPermissionMap.get(docId);
      }
      if (newPermissionMap == null) {
         newPermissionMap = new HashMap<>();
      }
      AccessControl[] newPermissions = new AccessControl[0];
      if (newPermissionMap.containsKey(docId) && newPermissionMap.get(docId) != null) {
         newPermissions = newPermissionMap.get(docId);
      }
      if (oldPermissions.length == 0 && newPermissions.length == 0) {
         logger.trace("There are no permissions to propagate.");
         return new HashMap<>();
      }
      Map<String, AccessControl> deltaMap = findChangedPermissions(oldPermissions, newPermissions);
      logger.trace("Delta map contains {0}", deltaMap);
      return deltaMap;
   }

   /**
    * Keys by principal name. Duplicates keep the entry with the highest version. On equal versions
    * the first one seen stays.
    */
   private Map<String, AccessControl> convertAccessControlListToMap(
      AccessControl[] accessControlList)
   {
      Map<String, AccessControl> permissionMap = new HashMap<>();
      for (AccessControl accessControl : accessControlList) {
         Principal userGroup = accessControl.getPrincipal();
         if (!permissionMap.containsKey(userGroup.getName()))
            permissionMap.put(userGroup.getName(), accessControl);
         else {
            AccessControl consideredAccessControl = permissionMap.get(userGroup.getName());
            if (consideredAccessControl.getVersion() < accessControl.getVersion())
               permissionMap.put(userGroup.getName(), accessControl);
         }
      }
      return permissionMap;
   }

   /**
    * deltaMap must not be null. removeFlag is false, so a delta without null values only adds to
    * the child.
    */
   public void propagatePermissionsToChildOnChange(String childDocId,
                                                    Map<String, AccessControl> deltaMap)
   {
      logger.trace("Propagating {0} permission changes to {1}", deltaMap.size(), childDocId);
      URI childUri = URI.create(childDocId);
      AccessControl[] currentChildEntityPermissions = getPermissionsForObject(childUri);
      updateChildObjectPermissions(childUri, currentChildEntityPermissions, deltaMap, false);
   }

   private void updateChildObjectPermissions(URI childUri, AccessControl[] currentChildEntityPermissions,
                                             Map<String, AccessControl> deltaMap, boolean removeFlag)
   {
      // removals need the permissions currently present on the object
      if (currentChildEntityPermissions == null && removeFlag) {
         return;
      } else if (removeFlag || deltaMap.containsValue(null)) {
         List<AccessControl> updatedAccessControlList = findUpdatedPermissions(currentChildEntityPermissions,
            deltaMap);
         resetPermissionsToObject(childUri, updatedAccessControlList);
      } else {
         // Add all received permissions
         List<AccessControl> updatedAccessControlList = new ArrayList<>();
         // Every delta value is non-null here, so adding them on top of the child's current
         // entries is enough. An empty delta adds nothing.
         updatedAccessControlList.addAll(deltaMap.values());
         addPermissionsToObject(childUri, updatedAccessControlList);
      }
   }

   /**
    * Builds the full list to reset a child to: every non-null delta value, then each current child
    * entry whose principal name is not a delta key. Any child entry sharing a name with a delta
    * key is dropped, even one set on the child directly. Example: child {A, X} and delta {A: null,
    * C: C'} give [C', X]. A child with no permission mapping (null) counts as one with none.
    */
   public List<AccessControl> findUpdatedPermissions(AccessControl[] currentChildEntityPermissions, Map<String, AccessControl> deltaMap)
   {
      List<AccessControl> updatedAccessControlList = new ArrayList<>();
      for (AccessControl deltaAccessControl : deltaMap.values()) {
         if (deltaAccessControl != null) {
            updatedAccessControlList.add(deltaAccessControl);
         }
      }

      for (AccessControl previousAccessControl : ArrayUtils.nullToEmpty(currentChildEntityPermissions,
            AccessControl[].class)) {
         if (!deltaMap.containsKey(previousAccessControl.getPrincipal().getName())) {
            updatedAccessControlList.add(previousAccessControl);
         }
      }
      return updatedAccessControlList;
   }

   /**
    * Returns the vAPI error instead of throwing it, so every caller writes throw
    * handleException(e). Only an AuthorizationClientException is unwrapped: an InvalidArgument
    * cause becomes InvalidArgument naming the bad property, and a TokenProviderException cause
    * becomes ServiceUnavailable. Anything else, including a bare TokenProviderException, becomes a
    * generic unhandled error.
    */
   private com.vmware.vapi.std.errors.Error handleException(Exception exception) {
      if ((exception instanceof AuthorizationClientException)
         && (exception.getCause() instanceof com.vmware.vim.binding.vmodl.fault.InvalidArgument)) {

         com.vmware.vim.binding.vmodl.fault.InvalidArgument invalidArgFault =
            (com.vmware.vim.binding.vmodl.fault.InvalidArgument) exception.getCause();
         return VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_permission,
            invalidArgFault.getInvalidProperty());
      } else if ((exception instanceof AuthorizationClientException) && (exception.getCause() instanceof TokenProviderException)) {
         return VapiErrorBuilder.build(ServiceUnavailable.class, MessageKeys.service_unavailable, "Authorization Service");
      }

      String causeMessage = exception.getMessage();
      return VapiErrorBuilder.build(exception, MessageKeys.unhandled_error, causeMessage);
   }

   /**
    * Drops every parent ACL holding a role id that getRoles no longer returns, resets the parent
    * to the remainder, then adds the remaining propagating ACLs to the child. The parent is reset
    * first, so a failure there leaves the child untouched.
    */
   private void findAndRemoveAclsWithInvalidRoles(URI vdcDocId, AccessControl[] allVdcPermissions,
                                                  URI clusterDocId,
                                                  List<AccessControl> clusterAclList)
   {
      List<AccessControl> aclList = new ArrayList<>(Arrays.asList(allVdcPermissions));
      List<AccessControl> invalidVdcAclList = new ArrayList<>();

      // Get all the roles present in the system.
      List<Long> allRoleIds = getAllRoleIds();

      // Find all the ACLs with invalid role ids.
      for (AccessControl acl : allVdcPermissions) {
         if (acl == null) {
            continue;
         }
         for (long roleId : acl.getRoles()) {
            // roleId is boxed to Long, so List.contains compares by value. One unknown role is
            // enough to drop the whole ACL.
            if (!allRoleIds.contains(roleId)) {
               invalidVdcAclList.add(acl);
               break;
            }
         }
      }

      // Both removeAll calls find the very instances taken from allVdcPermissions, because the
      // child list was built from that array.
      if (invalidVdcAclList.size() > 0) {
         logger.error("Found invalid roles in the VDC permissions {0}.", invalidVdcAclList);
         // Remove all the invalid Acls from the list.
         aclList.removeAll(invalidVdcAclList);
         logger.info("Fixing the VDC permissions by removing {0} ACLs with invalid roles.",
            invalidVdcAclList.size());
         // Force assign only the good permissions to the VDC.
         resetPermissionsToObject(vdcDocId, aclList);

         // Remove the invalid permissions from the ACL to be propagated to the cluster.
         clusterAclList.removeAll(invalidVdcAclList);
         logger.info("Propagating the fixed permissions to the cluster {0}.", clusterDocId);
         addPermissionsToObject(clusterDocId, clusterAclList);
      }
   }

   private List<Long> getAllRoleIds() {
      List<Long> allRoleIds = new ArrayList<>();
      try {
         AuthorizationServiceClient authzSvcClient = authzServiceUtil.getAuthorizationServiceClient();
         Collection<Role> allRoles = authzSvcClient.getRoles();

         for (Role role : allRoles) {
            allRoleIds.add(role.getId());
         }
      } catch (Exception e) {
         logger.error(e, "Error getting all roles from the Authz.");
         throw handleException(e);
      }
      return allRoleIds;
   }

   // Given a list of users, this method checks if each user has the System.Read privilege on the object.
   // If the user does not have it and has no 'No access' role there, a permission with role -2 is added on the object.
   public void assignSystemReadOnObject(URI objectUri, List<Principal> users) {
      try {
         Set<String> requiredPriviledges = new HashSet<>();
         requiredPriviledges.add("System.Read");

         // Each user is handled on its own. One that already has System.Read is skipped. One
         // denied by the 'No access' role is left as is, so the added entry never overrides an
         // explicit denial.
         for (Principal user : users) {
            Set<String> allGroupsForUser = findAllGroupsForUser(user.getName());
            boolean hasPrivileges = authzServiceUtil.getAuthorizationServiceClient().hasPrivileges(objectUri, user.getName(), allGroupsForUser, requiredPriviledges);

            boolean isNoAccess = false;
            if (hasPrivileges) {
               continue;
            }
            isNoAccess = isNoAccessPermission(objectUri, user.getName(), allGroupsForUser);
            if (!isNoAccess) {
               List<AccessControl> tempAclList = new ArrayList<>();
               AccessControl acl = new AccessControlImpl();
               acl.setPrincipal(user);
               acl.setRoles(new long[]{-2});
               tempAclList.add(acl);
               addPermissionsToObject(objectUri, tempAclList);
            }
         }
      } catch (AuthorizationClientException e) {
         logger.error(e, "Error getting all roles from the Authz.");
         throw handleException(e);
      }
   }

   @SneakyThrows
   public Set<String> findAllGroupsForUser(String fullUserName) {
      // Any failure yields an empty set, the same result as for a user in no group. Callers then
      // match by user name alone.
      Set<String> allMemberships = new HashSet<>();
      // The pooled SSO client is handed back on every exit, including the early returns.
      try (PooledAutoCloseFactory.PooledAutoClose<SsoClient> autoCloseable = lookupManager.getSsoClientAuthenticated()) {
         AdminClient adminClient = autoCloseable.getClient().createAdminClient();
         PrincipalDiscovery discoveryService = adminClient.getPrincipalDiscovery();
         if (!fullUserName.contains("\\") || fullUserName.startsWith("\\") || fullUserName.endsWith("\\")) {
            logger.error("Username {0} is ill formatted.", fullUserName);
            return Collections.emptySet();
         }
         String[] split = fullUserName.split("\\\\");
         String domainName = split[0];
         String username = split[1];
         PrincipalId principalId = new PrincipalId(username, domainName);
         Set<Group> parentGroups = discoveryService.findNestedParentGroups(principalId);
         if (CollectionUtils.isEmpty(parentGroups)) {
            // User does not belong to any groups.
            return Collections.emptySet();
         }
         for (Group group : parentGroups) {
            // Canonical group names are what isNoAccessPermission compares against ACL principal
            // names.
            allMemberships.add(group.getCanonicalName());
         }
      } catch (InvalidPrincipalException ipe) {
         logger.error("{0} Ignoring the user {1} for group membership.",ipe.getLocalizedMessage(), fullUserName);
         return Collections.emptySet();
      } catch (Exception e) {
         logger.error(e, "Unable to find all groups the user {0} belongs to.", fullUserName);
         return Collections.emptySet();
      }
      return allMemberships;
   }

   /***
    * Checks if the user or one of the user's groups has the 'No access' role on the object
    * and the user has no privileges on it.
    * @param objectId object to check
    * @param username name of the user
    * @param allGroupsForUser groups the user belongs to
    * @return true if a 'No access' role applies to the user on the object
    */
   private boolean isNoAccessPermission(URI objectId, String username, Set<String> allGroupsForUser) {
      // Any privilege at all means no denial applies. Unlike getPermissionsForObject, entries from
      // every returned mapping are scanned. User names match ignoring case, while group names must
      // match exactly. A service error counts as no denial, so the caller goes on to add the
      // permission.
      try {
         Set<String> privileges = authzServiceUtil.getAuthorizationServiceClient().getUserPrivileges(objectId, username, allGroupsForUser);
         if (!CollectionUtils.isEmpty(privileges)) {
            // User has some privileges.
            return false;
         }

         Collection<AclMapping> aclMappingList = authzServiceUtil.getAuthorizationServiceClient().getPermissions(objectId);
         if (aclMappingList == null) {
            return false;
         }

         for (AclMapping acl : aclMappingList) {
            AccessControl[] aclList = acl.getAccessControlList();
            if (aclList == null) {
               continue;
            }
            for (AccessControl accessControl : aclList) {
               if (accessControl == null || accessControl.getRoles() == null) {
                  // Skip entries without roles.
                  continue;
               }
               for (long role : accessControl.getRoles()) {
                  if (role == -5L) {
                     // We have a NoAccess role set.
                     String accessControlName = accessControl.getPrincipal().getName();
                     if (accessControlName.equalsIgnoreCase(username) || allGroupsForUser.contains(accessControlName)) {
                        return true;
                     }
                  }
               }
            }
         }
      } catch (AuthorizationClientException ace) {
         logger.error(ace, "Unable to figure out if the user {0} has 'No access' role on the root folder. Assuming that's not the case.", username);
         return false;
      }
      return false;
   }
}
