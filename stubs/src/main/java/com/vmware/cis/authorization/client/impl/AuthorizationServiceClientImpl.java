// Stand-in: authorization client of the inventory service, calling the service's authorization
// service over a provider client's session. With caching, init() loads the ACL lists of the
// filtered documents and subscribes to their changes; listeners get the cache before and after.
package com.vmware.cis.authorization.client.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.ClientCacheListener;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.dataservice.accesscontrol.AclMapping;
import com.vmware.vim.binding.dataservice.accesscontrol.Role;
import com.vmware.vim.binding.dataservice.fault.NotFoundFault;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import standin.invsvc.InventoryServer;

public class AuthorizationServiceClientImpl implements AuthorizationServiceClient {

   private final ProviderClientImpl client;
   private final boolean useCache;
   private final Set<String> products;
   private final Set<String> providers;
   private final List<ClientCacheListener> listeners = new CopyOnWriteArrayList<>();
   private final InventoryServer.AclListener subscription = this::aclChanged;
   private Map<String, AccessControl[]> cache = Collections.emptyMap();
   private volatile boolean subscribed;
   private volatile boolean shutDown;

   public AuthorizationServiceClientImpl(ProviderClientImpl client, boolean useCache,
         Set<String> products, Set<String> providers) {
      this.client = client;
      this.useCache = useCache;
      this.products = products == null ? Collections.emptySet() : new LinkedHashSet<>(products);
      this.providers = providers == null ? Collections.emptySet() : new LinkedHashSet<>(providers);
   }

   @Override
   public void init() throws AuthorizationClientException {
      call(() -> client.invoke("AuthorizationService", "getPrivileges"));
      if (useCache && !subscribed) {
         call(() -> client.invoke("AuthorizationService", "addAclListener", products, providers,
               subscription));
         subscribed = true;
         @SuppressWarnings("unchecked")
         Map<String, AccessControl[]> loaded = (Map<String, AccessControl[]>) call(() -> client
               .invoke("AuthorizationService", "getAclCache", products, providers));
         Map<String, AccessControl[]> snapshot;
         synchronized (this) {
            cache = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
            snapshot = cache;
         }
         for (ClientCacheListener listener : listeners) {
            listener.notifyInitComplete(snapshot);
         }
      }
   }

   /** A change of a cached document's list, pushed by the service. */
   private void aclChanged(String document, AccessControl[] newList) {
      Map<String, AccessControl[]> before;
      Map<String, AccessControl[]> after;
      synchronized (this) {
         if (shutDown) {
            return;
         }
         before = cache;
         Map<String, AccessControl[]> changed = new LinkedHashMap<>(before);
         changed.put(document, newList);
         after = Collections.unmodifiableMap(changed);
         cache = after;
      }
      for (ClientCacheListener listener : listeners) {
         listener.notifyCacheUpdate(before, after);
      }
   }

   @Override
   public void registerClientCacheNotification(ClientCacheListener listener) {
      listeners.add(listener);
   }

   @Override
   public void shutDown() {
      shutDown = true;
      listeners.clear();
      if (subscribed) {
         subscribed = false;
         try {
            client.invokeOnce("AuthorizationService", "removeAclListener", subscription);
         } catch (RuntimeException e) {
            // The service forgets the subscription of an ended session by itself.
         }
      }
      synchronized (this) {
         cache = Collections.emptyMap();
      }
   }

   @Override
   public Collection<String> getPrivileges() throws AuthorizationClientException {
      @SuppressWarnings("unchecked")
      Collection<String> result = (Collection<String>) call(
            () -> client.invoke("AuthorizationService", "getPrivileges"));
      return result;
   }

   @Override
   public Collection<Role> getRoles() throws AuthorizationClientException {
      @SuppressWarnings("unchecked")
      Collection<Role> result = (Collection<Role>) call(
            () -> client.invoke("AuthorizationService", "getRoles"));
      return result;
   }

   @Override
   public Collection<AclMapping> getPermissions(URI document) throws AuthorizationClientException {
      @SuppressWarnings("unchecked")
      Collection<AclMapping> result = (Collection<AclMapping>) call(
            () -> client.invoke("AuthorizationService", "getPermissions", document));
      return result;
   }

   @Override
   public void addAccessControlList(URI document, List<AccessControl> accessControlList)
         throws AuthorizationClientException {
      call(() -> client.invoke("AuthorizationService", "addAccessControlList", document,
            new ArrayList<>(accessControlList)));
   }

   @Override
   public void resetAccess(URI document, List<AccessControl> accessControlList)
         throws AuthorizationClientException {
      call(() -> client.invoke("AuthorizationService", "resetAccess", document,
            new ArrayList<>(accessControlList)));
   }

   @Override
   public Set<String> getUserPrivileges(URI document, String user, Set<String> groups)
         throws AuthorizationClientException {
      @SuppressWarnings("unchecked")
      Set<String> result = (Set<String>) call(() -> client.invoke("AuthorizationService",
            "getUserPrivileges", document, user, groups));
      return result;
   }

   @Override
   public boolean hasPrivileges(URI document, String user, Set<String> groups,
         Set<String> privileges) throws AuthorizationClientException {
      return getUserPrivileges(document, user, groups).containsAll(privileges);
   }

   /** Service faults other than NotFoundFault, and local failures, become the exception's cause. */
   private Object call(Supplier<Object> call) throws AuthorizationClientException {
      if (shutDown) {
         throw new AuthorizationClientException("The authorization client is shut down",
               new IllegalStateException("shut down"));
      }
      try {
         return call.get();
      } catch (NotFoundFault e) {
         throw e;
      } catch (RuntimeException e) {
         throw new AuthorizationClientException(e);
      }
   }
}
