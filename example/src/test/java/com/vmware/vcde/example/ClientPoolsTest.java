/*
 * Borrows clients from the context's named pools and checks each kind. Lookup clients must reach
 * the configured lookup URL, SSO clients must be logged in or not according to their pool, and
 * inventory-service clients must be validated on borrow and destroyed when invalidated. Every
 * borrow uses try-with-resources, so the client goes back to its pool even when an assertion
 * fails.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.PooledAutoCloseFactory.PooledAutoClose;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

/** S15: the pools of lookup, SSO and inventory-service clients. */
class ClientPoolsTest {

   @SuppressWarnings("unchecked")
   private static <T> PooledAutoCloseFactory<T> pool(String name) throws Exception {
      // The bean is fetched by its raw type and the caller picks the client type, hence the
      // unchecked cast.
      return Example.context().getBean(name, PooledAutoCloseFactory.class);
   }

   @Test
   void lookupClientsForTheConfiguredLookupUrl() throws Exception {
      // All three lookup pools must point at the same lookup URL and see exactly one SSO
      // registration.
      for (String name : List.of("cmUnauthenticatedFactory", "cmAuthenticatedFactory", "cmLocalAuthenticatedFactory")) {
         try (PooledAutoClose<Client> borrowed = ClientPoolsTest.<Client>pool(name).getAutoCloseable()) {
            Client client = borrowed.getClient();
            assertEquals(URI.create("https://vc.example.local/lookupservice/sdk"), client.getBinding().getEndpointUri());
            ServiceRegistration lookup = LookupUtil.createStub(client, ServiceRegistration.class, "ServiceRegistration");
            // The pool's name is the failure message, so a failing assertion identifies the pool.
            assertEquals(1, lookup.list(LookupUtil.typeFilter(ServiceTypes.SSO)).length, name);
         }
      }
   }

   @Test
   void ssoClientsWithAndWithoutLogin() throws Exception {
      PooledAutoCloseFactory<SsoClient> authenticated = pool("ssoAuthenticatedFactory");
      try (PooledAutoClose<SsoClient> borrowed = authenticated.getAutoCloseable()) {
         SsoClient client = borrowed.getClient();
         // refresh succeeds only on a logged-in client, which is what sets this pool apart from
         // the unauthenticated one below.
         client.refresh();
         assertFalse(client.createAdminClient().getPrincipalDiscovery()
               .findNestedParentGroups(new PrincipalId("alice", "CORP")).isEmpty());
         client.logout();
      }
      // the logged-out client fails validation (refresh) on the next borrow and is replaced
      try (PooledAutoClose<SsoClient> borrowed = authenticated.getAutoCloseable()) {
         borrowed.getClient().refresh();
      }

      PooledAutoCloseFactory<SsoClient> unauthenticated = pool("ssoUnauthenticatedFactory");
      try (PooledAutoClose<SsoClient> borrowed = unauthenticated.getAutoCloseable()) {
         // With no login, refresh throws SsoClientException instead of succeeding.
         assertThrows(SsoClient.SsoClientException.class, borrowed.getClient()::refresh);
      }
   }

   @Test
   void inventoryServiceClientsLoggedInValidatedAndDestroyed() throws Exception {
      PooledAutoCloseFactory<ProviderClient> pool = pool("invsvcClientPooledAutoCloseFactory");
      String scope = "urn:vmomi:InventoryServiceTag:default";
      try (PooledAutoClose<ProviderClient> borrowed = pool.getAutoCloseable()) {
         ProviderClient client = borrowed.getClient();
         assertEquals(scope, client.getTagManager().queryDefaultScope());
         // The client is closed inside the borrow and goes back to the pool closed.
         client.close();
      }
      // the closed client fails validation (the tag manager) on the next borrow and is replaced
      ProviderClient client;
      try (PooledAutoClose<ProviderClient> borrowed = pool.getAutoCloseable()) {
         client = borrowed.getClient();
         assertEquals(scope, client.getTagManager().queryDefaultScope());
         // With invalidate set, the pool destroys the client when it is returned instead of
         // keeping it.
         borrowed.setInvalidate(true);
      }
      // destroyed: logged out and closed
      assertThrows(IllegalStateException.class, () -> client.getTagManager().queryDefaultScope());
   }
}
