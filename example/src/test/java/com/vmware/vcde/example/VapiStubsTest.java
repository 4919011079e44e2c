/*
 * Runs the authorization stubs against the example application context and checks three
 * behaviours. The first test gives an unshared factory a privilege check and a permission query
 * and expects real answers. The second drives a remote service through close: while a registered
 * future is pending, new calls are refused but the connection still answers, and once the future
 * completes, calls fail with ServiceUnavailable. The third builds a child context for a node with
 * no authz endpoint registered and expects both stub getters to fail.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.SettableFuture;
import com.vmware.cis.authz.PermissionTypes;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.PrivilegeTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.VapiConfigBase;
import com.vmware.vcde.common.services.authorization.impl.AuthzVapiFactory;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.lookup.impl.LookupManagerImpl;
import com.vmware.vcde.configuration.ConfigurationService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;

/** S7: vAPI stubs that log in to a session when a call is answered unauthenticated. */
class VapiStubsTest {

   /**
    * The single privilege that every privilege check in these tests asks for; the list is
    * immutable, so the tests can share it.
    */
   static final List<String> READ = List.of("System.Read");

   /**
    * Builds a new query each call for the Administrators group on a resource of any type, so no
    * test can alter a spec another test uses.
    */
   static PrivilegeTypes.QuerySpec administrators(String resource) {
      PrivilegeTypes.QuerySpec spec = new PrivilegeTypes.QuerySpec();
      spec.setResourceId(new DynamicID("Any", resource));
      spec.setGroupName(List.of("vsphere.local\\Administrators"));
      return spec;
   }

   @Test
   void firstCallLogsInAndIsSentAgain() throws Exception {
      // A factory of its own: its stubs start without a session, so the first call is refused.
      AuthzVapiFactory factory = new AuthzVapiFactory();
      // Autowiring fills the factory's dependencies from the example context without registering
      // it there, so its stubs stay private to this test and the finally block's destroy releases
      // them.
      Example.context().getAutowireCapableBeanFactory().autowireBean(factory);
      try {
         AsyncCallbackFuture<Boolean> allowed = new AsyncCallbackFuture<>();
         // The answer comes through the callback future, and get blocks until the stub completes
         // it or rethrows the call's failure.
         factory.getPrivilegeStub().hasPrivileges(administrators("root"), READ, allowed);
         assertTrue(allowed.get());

         PermissionTypes.QuerySpec spec = new PermissionTypes.QuerySpec();
         spec.setResourceId(new DynamicID("Any", "root"));
         AsyncCallbackFuture<List<PermissionTypes.Info>> listed = new AsyncCallbackFuture<>();
         factory.getPermissionStub().queryDetail(spec, listed);
         // The permission stub of the same factory must answer too, with the Administrators group
         // as the first entry on root.
         assertEquals("vsphere.local\\Administrators", listed.get().get(0).getPrincipal().getGroupName());
      } finally {
         factory.destroy();
      }
   }

   @Test
   void remoteServiceClosesItsConnectionAfterCloseAndItsFutures() throws Exception {
      LookupManager lookup = Example.bean(LookupManager.class);
      // Unlike the first test, this one uses the shared factory bean and resolves the authz
      // endpoint through the lookup manager.
      VapiConfigBase.VapiService<Privilege> service = Example.bean(AuthzVapiFactory.class)
            .remoteVapiService(lookup.getAuthzServiceEndPoint(true), Privilege.class);
      AsyncCallbackFuture<Boolean> first = new AsyncCallbackFuture<>();
      service.get().hasPrivileges(administrators("root"), READ, first);
      assertTrue(first.get());

      SettableFuture<Void> pending = SettableFuture.create();
      // A future registered before close keeps the connection open until that future completes, as
      // the assertions below show.
      service.registerFuture(pending);
      service.close();
      // Still connected while a registered future is pending; no new future is taken.
      AsyncCallbackFuture<Boolean> during = new AsyncCallbackFuture<>();
      // The stub is still handed out but the new call is refused; the during future is nonetheless
      // completed with true, as the next line asserts.
      assertThrows(IllegalStateException.class,
            () -> service.get().hasPrivileges(administrators("root"), READ, during));
      assertTrue(during.get());

      // Completing the last registered future lets the closed service drop its connection, so the
      // next call fails with ServiceUnavailable.
      pending.set(null);
      assertThrows(ServiceUnavailable.class,
            () -> service.get().hasPrivileges(administrators("root"), READ, new AsyncCallbackFuture<>()));
   }

   @Test
   void lookupWithoutTheAuthzEndpointGivesServiceUnavailable() throws Exception {
      // This node's lookup registrations under a node id that has none.
      Path settings = Path.of("target/other-node.properties");
      // The file is overwritten on every run, so reruns start from the same content.
      Files.writeString(settings, "cell.uuid=6f1d5a2e-0000-4000-8000-000000000009\n");
      // The child context resolves beans it lacks, such as cmLocalAuthenticatedFactory, from the
      // example context, while its own three beans shadow the parent's; try-with-resources closes
      // it.
      try (GenericApplicationContext node = new GenericApplicationContext(Example.context())) {
         // Without these processors the child context would not act on annotations of the
         // registered beans, such as autowired fields.
         AnnotationConfigUtils.registerAnnotationConfigProcessors(node);
         node.registerBean("configurationService", ConfigurationService.class, settings.toString());
         // The reference to the bean name is resolved at refresh, from the parent context, because
         // the child defines no such bean.
         node.registerBean("lookupManager", LookupManagerImpl.class, bd -> bd.getPropertyValues()
               .add("cmLocalAuthenticatedFactory", new RuntimeBeanReference("cmLocalAuthenticatedFactory")));
         node.registerBean("authzVapiFactory", AuthzVapiFactory.class);
         node.refresh();
         AuthzVapiFactory factory = node.getBean(AuthzVapiFactory.class);
         // Both getters fail the same way because neither endpoint can be found for this node.
         assertThrows(ServiceUnavailable.class, factory::getPermissionStub);
         assertThrows(ServiceUnavailable.class, factory::getPrivilegeStub);
      }
   }
}
