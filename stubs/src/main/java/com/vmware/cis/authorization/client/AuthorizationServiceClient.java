// Stand-in: authorization client of the inventory service (roles, privileges, one ACL list per
// document URI, privilege checks), optionally keeping a cache of ACL lists for listeners.
package com.vmware.cis.authorization.client;

import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.dataservice.accesscontrol.AclMapping;
import com.vmware.vim.binding.dataservice.accesscontrol.Role;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Service faults reach the caller as the cause of an AuthorizationClientException, except
 * NotFoundFault, which is thrown as it is.
 */
public interface AuthorizationServiceClient {

   /** Connects: checks the session and, with caching, loads the cache and tells the listeners. */
   void init() throws AuthorizationClientException;

   /** Adds a listener of the ACL cache (called on init and on every change of a cached list). */
   void registerClientCacheNotification(ClientCacheListener listener);

   /** Stops the client: drops the cache and its subscription; later calls fail. */
   void shutDown();

   /** @return the ids of every privilege the service knows */
   Collection<String> getPrivileges() throws AuthorizationClientException;

   Collection<Role> getRoles() throws AuthorizationClientException;

   /**
    * @return the document's ACL mapping (when it has a list) and the inherited mapping of the
    *         global permissions that propagate to it
    */
   Collection<AclMapping> getPermissions(URI document) throws AuthorizationClientException;

   /** Adds entries to the document's list; an entry replaces the one of the same principal. */
   void addAccessControlList(URI document, List<AccessControl> accessControlList)
         throws AuthorizationClientException;

   /** Replaces the document's list. */
   void resetAccess(URI document, List<AccessControl> accessControlList)
         throws AuthorizationClientException;

   /** @return the privileges the user, or one of the groups, holds on the document */
   Set<String> getUserPrivileges(URI document, String user, Set<String> groups)
         throws AuthorizationClientException;

   /** @return whether the user, or the groups, hold every one of the privileges on the document */
   boolean hasPrivileges(URI document, String user, Set<String> groups, Set<String> privileges)
         throws AuthorizationClientException;
}
