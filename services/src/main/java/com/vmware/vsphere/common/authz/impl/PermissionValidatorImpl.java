/*
 * Checks privileges with a single call to the authorization client, after turning the object id
 * into a URI. Both client failures and a malformed id, for which URI.create throws
 * IllegalArgumentException, come out as the package's AuthorizationException, and its message
 * names the id. Callers therefore handle only that one exception type.
 */
package com.vmware.vsphere.common.authz.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vsphere.common.authz.AuthorizationException;
import com.vmware.vsphere.common.authz.PermissionValidator;

import java.net.URI;
import java.util.Set;

/**
 * Checks privileges with the authorization client of the inventory service.
 */
public class PermissionValidatorImpl implements PermissionValidator {

   /**
    * Supplied through the constructor and used for every call; the class keeps no other state.
    */
   private final AuthorizationServiceClient authzClient;

   public PermissionValidatorImpl(AuthorizationServiceClient authzClient) {
      this.authzClient = authzClient;
   }

   @Override
   public boolean validate(String id, String userName, Set<String> groups, Set<String> privileges)
         throws AuthorizationException {
      try {
         return authzClient.hasPrivileges(URI.create(id), userName, groups, privileges);
      } catch (AuthorizationClientException | IllegalArgumentException e) {
         throw new AuthorizationException("Cannot check the privileges on " + id, e);
      }
   }
}
