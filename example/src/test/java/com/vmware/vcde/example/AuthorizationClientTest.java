package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.ClientCacheListener;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vcde.common.services.authorization.AuthorizationServiceUtil;
import com.vmware.vcde.common.services.authorization.impl.AuthzClientCacheListenerAgent;
import com.vmware.vcde.common.services.authorization.impl.ClientPoolingAuthorizationConfig;
import com.vmware.vcde.common.services.authorization.impl.PermissionValidatorWrapperImpl;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.AccessControlImpl;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.PrincipalImpl;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.common.authz.PermissionValidator;
import com.vmware.vsphere.common.impl.PrincipalIdImpl;
import com.vmware.vsphere.common.impl.SecurityContextHolder;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.Servers;
import standin.sso.SsoServer;

/** S9: the inventory service's authorization client, one per token subject. */
class AuthorizationClientTest {

   /**
    * Every permission check uses this document. The tests rely on the seed ACL granting CORP\alice
    * Inventory.Edit and System.Read on it but not granting bob Inventory.Edit.
    */
   static final URI VDC = URI.create("urn:vcde:example:Vdc:vdc-1");

   /** A token of a user of the test's own, so the solution user's cached client stays as it is. */
   static SamlToken bobsToken() throws Exception {
      return Servers.find("https://vc.example.local/sts/STSService/vsphere.local", SsoServer.class)
            .acquireTokenByPassword("bob@localos", "bob!23", 600, null);
   }

   /**
    * roles is a varargs parameter, so callers list role ids inline.
    */
   static AccessControl acl(String name, boolean group, boolean propagate, long... roles) {
      AccessControlImpl acl = new AccessControlImpl();
      acl.setPrincipal(new PrincipalImpl(name, group));
      acl.setRoles(roles);
      acl.setPropagate(propagate);
      return acl;
   }

   /**
    * It polls up to 200 times at 50 ms, about ten seconds, then asserts once more, so a timeout
    * fails on the condition's last answer.
    */
   static void eventually(Callable<Boolean> condition) throws Exception {
      for (int i = 0; i < 200 && !condition.call(); i++) {
         Thread.sleep(50);
      }
      assertTrue(condition.call());
   }

   /**
    * A shut-down client is recognised by getPrivileges throwing AuthorizationClientException; any
    * other failure propagates to the test.
    */
   static boolean isShutDown(AuthorizationServiceClient client) {
      try {
         client.getPrivileges();
         return false;
      } catch (AuthorizationClientException e) {
         return true;
      }
   }

   @Test
   void authorizationClientRolesPrivilegesAndValidator() throws Exception {
      ClientPoolingAuthorizationConfig config = Example.bean(ClientPoolingAuthorizationConfig.class);
      SamlToken token = bobsToken();
      AuthorizationServiceClient client = config.retrieveClient(token);
      // The same token must give back the same cached client.
      assertSame(client, config.retrieveClient(token));
      assertTrue(client.getPrivileges().contains("Inventory.Edit"));

      AuthorizationServiceUtil util = Example.bean(AuthorizationServiceUtil.class);
      // The role id that the seed gives this role name.
      assertEquals(1001L, util.getRoleId("inventoryEDITOR"));
      // The caller's principal and group are set in SecurityContextHolder before the question, and
      // cleared in finally, so later tests on this thread start empty.
      SecurityContextHolder.setPrincipalId(new PrincipalIdImpl("bob", "localos"));
      SecurityContextHolder.setGroupNames(List.of("vsphere.local\\Administrators"));
      try {
         // The result arrives through a future, and get waits at most ten seconds for it.
         BlockingFuture<String[]> privileges = new BlockingFuture<>();
         util.getUserGlobalPrivileges(privileges);
         assertEquals(Set.of("System.Anonymous", "System.View", "System.Read", "Inventory.Edit"),
               new HashSet<>(Arrays.asList(privileges.get(10, TimeUnit.SECONDS))));
      } finally {
         SecurityContextHolder.clear();
      }

      PermissionValidator validator = Example.context().getBean("permissionValidator", PermissionValidator.class);
      Set<String> edit = Set.of("Inventory.Edit");
      // eventually is needed because the validator may not have loaded the ACLs yet; its answer
      // before init is shown in the last test.
      eventually(() -> validator.validate(VDC.toString(), "CORP\\alice", Set.of(), edit));
      assertFalse(validator.validate(VDC.toString(), "localos\\bob", Set.of(), edit));
      // Closing here removes bob's cached client, so the next test starts without one.
      config.closeConnection(token);
   }

   @Test
   void cachedClientsAreReplacedEvictedAndShutDown() throws Exception {
      ClientPoolingAuthorizationConfig config = Example.bean(ClientPoolingAuthorizationConfig.class);
      SamlToken token = bobsToken();
      AuthorizationServiceClient first = config.retrieveClient(token);
      // createClient for a subject that already has a cached client makes a new one. The first is
      // then shut down in the background, hence eventually.
      AuthorizationServiceClient second = config.createClient(token);
      assertNotSame(first, second);
      eventually(() -> isShutDown(first));
      assertSame(second, config.retrieveClient(token));
      // a cached client that no longer answers is replaced
      second.shutDown();
      // The cached client no longer answers, so retrieveClient caches and returns a fresh one.
      AuthorizationServiceClient third = config.retrieveClient(token);
      assertNotSame(second, third);
      assertSame(third, config.retrieveClient(token));

      // close returns true while a client is cached; the second call finds none and returns false.
      assertTrue(config.closeConnection(token));
      eventually(() -> isShutDown(third));
      assertFalse(config.closeConnection(token));
      // The cache is keyed by the string form of the token's subject.
      assertFalse(config.getClientCache().containsKey(token.getSubject().toString()));
   }

   @Test
   void cachingClientsTellTheAgentsListener() throws Exception {
      ClientPoolingAuthorizationConfig config = Example.bean(ClientPoolingAuthorizationConfig.class);
      AuthzClientCacheListenerAgent agent = Example.bean(AuthzClientCacheListenerAgent.class);
      // A copy-on-write list lets the listener add entries from any thread while the test reads
      // them.
      List<Map<String, AccessControl[]>> told = new CopyOnWriteArrayList<>();
      agent.addVdcAuthzClientCacheListener(new ClientCacheListener() {
         public void notifyInitComplete(Map<String, AccessControl[]> cache) {
            told.add(cache);
         }

         public void notifyCacheUpdate(Map<String, AccessControl[]> before, Map<String, AccessControl[]> after) {
            told.add(after);
         }
      });
      SamlToken token = bobsToken();
      // These settings are changed before createClient so the new client is built with them, and
      // they are restored in finally.
      config.setUseAuthzClientCache(true);
      config.setProductsToCache(Set.of("com.vmware.vcde.example"));
      AuthorizationServiceClient client = config.createClient(token);
      // The ACL as it was, kept so that finally can reset it.
      AccessControl[] before = client.getPermissions(VDC).iterator().next().getAccessControlList();
      try {
         // only the documents of the product's provider are cached
         assertEquals(Set.of(VDC.toString()), told.get(0).keySet());
         // Adding one entry for bob must make the listener see two entries on VDC, the existing
         // one plus bob's.
         client.addAccessControlList(VDC, List.of(acl("localos\\bob", false, false, -2)));
         assertEquals(2, told.get(1).get(VDC.toString()).length);
      } finally {
         client.resetAccess(VDC, Arrays.asList(before));
         agent.addVdcAuthzClientCacheListener(null);
         config.closeConnection(token);
         config.setUseAuthzClientCache(false);
         config.setProductsToCache(null);
         config.setProvidersToCache(null);
      }
   }

   @Test
   void unknownRoleAndValidatorBeforeInit() throws Exception {
      AuthorizationServiceUtil util = Example.bean(AuthorizationServiceUtil.class);
      AuthorizationClientException unknown = assertThrows(AuthorizationClientException.class,
            () -> util.getRoleId("NoSuchRole"));
      // The authorization service's NotFound fault is kept as the cause.
      assertInstanceOf(NotFound.class, unknown.getCause());

      // A fresh instance with its dependencies autowired; until init is called, it answers false
      // even for a permission that the seed grants.
      PermissionValidatorWrapperImpl validator = Example.context().getAutowireCapableBeanFactory()
            .createBean(PermissionValidatorWrapperImpl.class);
      Set<String> read = Set.of("System.Read");
      assertFalse(validator.validate(VDC.toString(), "CORP\\alice", Set.of(), read));
      validator.init();
      eventually(() -> validator.validate(VDC.toString(), "CORP\\alice", Set.of(), read));
   }
}
