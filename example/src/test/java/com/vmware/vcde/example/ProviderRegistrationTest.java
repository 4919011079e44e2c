/*
 * Checks ProviderRegistrationManager and ProviderRegistrationMonitor against the inventory service
 * of the example context. registered waits for the example's own pull provider. The monitor tests
 * then unregister it, alter it or replace it, and run a fresh monitor to see it restored to the
 * REGISTERED string. Another test registers, updates, empties and unregisters throwaway pull and
 * push providers. It ends with a manager over a pool whose client creation always fails, to check
 * the exception type of every operation. Provider configurations are compared through their
 * toString form.
 */
package com.vmware.vcde.example;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcde.example.demo.DemoItem;
import com.vmware.vcde.ispublishing.VsphereIsLibConfig;
import com.vmware.vcde.ispublishing.dao.impl.XmlIsQueryDao;
import com.vmware.vcde.ispublishing.exceptions.FailedToRegisterProviderException;
import com.vmware.vcde.ispublishing.exceptions.FailedToUnregisterProviderException;
import com.vmware.vcde.ispublishing.exceptions.ProviderConfigRetrievalException;
import com.vmware.vcde.ispublishing.exceptions.ProviderDeleteContentsException;
import com.vmware.vcde.ispublishing.exceptions.ProviderUpdateException;
import com.vmware.vcde.ispublishing.provider.ComponentConfig;
import com.vmware.vcde.ispublishing.provider.ProviderConfigManager;
import com.vmware.vcde.ispublishing.provider.ProviderRegistrationManager;
import com.vmware.vcde.ispublishing.provider.ProviderRegistrationMonitor;
import com.vmware.vcde.ispublishing.provider.PushProviderSettings;
import com.vmware.vcde.ispublishing.provider.impl.ProviderRegistrationManagerImpl;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.NotFoundFault;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.query.client.provider.ProviderClient;

import java.net.ConnectException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.jupiter.api.Test;

import standin.Servers;
import standin.invsvc.InventoryServer;

/** P3: registration of the pull provider with the inventory service. */
class ProviderRegistrationTest {

   /**
    * The id of the example's own pull provider. Its registration is shared state, which each
    * monitor test leaves as REGISTERED.
    */
   static final String PROVIDER = "urn:cis.vdcs:6f1d5a2e-0000-4000-8000-000000000001";
   /**
    * The expected toString of that provider: a one-second poll, login settings from the component
    * config and no parent.
    */
   private static final String REGISTERED = "ProviderConfiguration{product=com.vmware.cis.vdcs, uuid=" + PROVIDER
         + ", kind=atom_sub, feed=https://vc.example.local/vdcs/pullprovider/atom?providerId=" + PROVIDER
         + ", pollSecs=1, loginInterface=com.vmware.vcde.example.session, loginMethod=create,"
         + " cookie=session_token_vdcs, loginUri=https://vc.example.local/vdcs, parent=null}";

   /** The example's provider as the registration monitor left it (it runs 5 s after start). */
   static ProviderConfiguration registered() throws Exception {
      ProviderRegistrationManager manager = Example.bean(ProviderRegistrationManager.class);
      // Polls up to 300 times at 100 ms, about 30 seconds in all. It then makes one last read,
      // which may still return null and so fail the caller's comparison.
      for (int i = 0; i < 300; i++) {
         ProviderConfiguration config = manager.getProviderConfig(PROVIDER);
         if (config != null) {
            return config;
         }
         Thread.sleep(100);
      }
      return manager.getProviderConfig(PROVIDER);
   }

   @Test
   void monitorRegistersThePullProviderAfterStartThenStops() throws Exception {
      assertEquals(REGISTERED, String.valueOf(registered()));
      ProviderRegistrationManager manager = Example.bean(ProviderRegistrationManager.class);
      // Once registered it stops: a later run registers nothing
      manager.unregisterProvider(PROVIDER);
      Example.bean(ProviderRegistrationMonitor.class).run();
      assertNull(manager.getProviderConfig(PROVIDER));
      // A newly built monitor has not stopped, so its run registers the provider again, with the
      // same settings as at start.
      newMonitor().run();
      assertEquals(REGISTERED, String.valueOf(manager.getProviderConfig(PROVIDER)));
   }

   @Test
   void monitorUpdatesOtherFeedSettingsAndReregistersOtherLoginSettings() throws Exception {
      registered();
      ProviderRegistrationManager manager = Example.bean(ProviderRegistrationManager.class);
      // The update with another product, feed and a 30-second poll returns true and rewrites the
      // feed settings in place, as the next check shows.
      assertTrue(manager.updateProviderConfig("com.vmware.cis.old", PROVIDER, URI.create("https://old/feed"), 30L, null));
      assertTrue(String.valueOf(manager.getProviderConfig(PROVIDER)).contains("feed=https://old/feed, pollSecs=30"));
      // The monitor finds feed settings that differ from its own and puts them back, giving the
      // same string as after start.
      newMonitor().run();
      assertEquals(REGISTERED, String.valueOf(manager.getProviderConfig(PROVIDER)));

      // A push provider of the same id has no login settings: removed and registered again
      manager.unregisterProvider(PROVIDER);
      manager.registerPushProvider(new PushProviderSettings("com.vmware.cis.vdcs", PROVIDER));
      newMonitor().run();
      // The push provider is replaced by the pull registration, so once more the string matches
      // REGISTERED exactly.
      assertEquals(REGISTERED, String.valueOf(manager.getProviderConfig(PROVIDER)));
   }

   @Test
   void managerRegistersUpdatesEmptiesAndUnregisters() throws Exception {
      ProviderRegistrationManager manager = Example.bean(ProviderRegistrationManager.class);
      String product = "com.vmware.vcde.p3";
      URI feed = URI.create("https://p3.example.local/pullprovider/atom?providerId=p3-pull");
      QName parent = new QNameImpl("urn:vim25", "Folder");
      manager.registerPullProvider(product, "p3-pull", feed, List.of("name"), 5L, parent);
      // Registering an id that already exists succeeds without applying the new value list, poll
      // or parent; the pollSecs=5 check below shows the first settings kept.
      manager.registerPullProvider(product, "p3-pull", feed, null, 6L, null); // exists: success, unchanged
      manager.registerPushProvider(new PushProviderSettings(product, "p3-push"));
      try {
         assertTrue(String.valueOf(manager.getProviderConfig("p3-pull")).contains("feed=" + feed + ", pollSecs=5,"));
         assertEquals(List.of("name"), manager.getProviderConfig("p3-pull").getValueIndexConfigurationList());
         assertEquals("ProviderConfiguration{product=" + product + ", uuid=p3-push, kind=atom_post, feed=null,"
               + " pollSecs=null, loginInterface=null, loginMethod=null, cookie=null, loginUri=null, parent=null}",
               String.valueOf(manager.getProviderConfig("p3-push")));
         List<String> all = Arrays.stream(manager.getAllProviderConfigs()).map(ProviderConfiguration::getProviderUuid)
               .collect(toList());
         // Besides the two new ids, the list holds another provider already registered in the
         // service; the message prints the whole list if one is missing.
         assertTrue(all.containsAll(List.of("p3-pull", "p3-push", "5a7c2f10-0000-4000-8000-00000000e1a1")), all.toString());

         // Same settings: true without a change; other feed or polling: true, reconfigured
         assertTrue(manager.updateProviderConfig(product, "p3-pull", feed, 5L, parent));
         URI other = URI.create("https://p3b.example.local/pullprovider/atom?providerId=p3-pull");
         // A new feed with a 7-second poll returns true and reconfigures in place, keeping the
         // login settings and the Folder parent.
         assertTrue(manager.updateProviderConfig(product, "p3-pull", other, 7L, parent));
         assertTrue(String.valueOf(manager.getProviderConfig("p3-pull"))
               .endsWith("feed=" + other + ", pollSecs=7, loginInterface=com.vmware.vcde.example.session,"
                     + " loginMethod=create, cookie=session_token_vdcs, loginUri=https://vc.example.local/vdcs,"
                     + " parent={urn:vim25}Folder}"));
         // A refused reconfiguration (no product) fails; another parent: unregistered, false
         assertInstanceOf(InvalidArgument.class, assertThrows(
               ProviderUpdateException.class, () -> manager.updateProviderConfig("", "p3-pull", feed, 5L, parent)).getCause());
         assertFalse(manager.updateProviderConfig(product, "p3-pull", other, 7L, null));
         assertNull(manager.getProviderConfig("p3-pull"));
         // A second identical call finds no provider and returns false again rather than throwing.
         assertFalse(manager.updateProviderConfig(product, "p3-pull", other, 7L, null));

         // Emptied: its documents go, its registration stays
         Servers.find("https://vc.example.local/invsvc/vmomi/sdk", InventoryServer.class)
               .putDocument("p3-push", InventoryQueryTest.xml(new DemoItem("p3-a", "A")));
         // A DAO over the push provider's documents, used to count them before and after emptying.
         XmlIsQueryDao documents = new XmlIsQueryDao(InventoryQueryTest.pool(), product, "p3-push", DemoItem.class);
         assertEquals(1, documents.getAll().size());
         manager.emptyProvider("p3-push");
         // Emptying deletes the one document put under p3-push but keeps the registration, as the
         // next assertion shows.
         assertEquals(0, documents.getAll().size());
         assertNotNull(manager.getProviderConfig("p3-push"));
      } finally {
         // Runs even if an assertion above fails, so the push provider is not left behind; the
         // pull one was already unregistered by the parent change above.
         manager.unregisterProvider("p3-push");
      }
      assertNull(manager.getProviderConfig("p3-push"));
      // Once the provider is gone, both unregister and empty wrap the service's NotFoundFault in
      // their own exception types.
      assertInstanceOf(NotFoundFault.class,
            assertThrows(FailedToUnregisterProviderException.class, () -> manager.unregisterProvider("p3-push")).getCause());
      assertInstanceOf(NotFoundFault.class,
            assertThrows(ProviderDeleteContentsException.class, () -> manager.emptyProvider("p3-push")).getCause());

      // An inventory service that cannot be reached
      ProviderRegistrationManager down = new ProviderRegistrationManagerImpl(new VsphereIsLibConfig(
            new PooledAutoCloseFactory<>(new GenericObjectPool<>(new BasePoolableObjectFactory<ProviderClient>() {
               @Override
               public ProviderClient makeObject() throws Exception {
                  // Every borrow from this pool fails, so each manager call below fails before it
                  // reaches any inventory service.
                  throw new ConnectException("inventory service down");
               }
            })), Example.bean(ComponentConfig.class)));
      // Each operation wraps the failed borrow in an exception type of its own; reading one
      // configuration and reading all of them share ProviderConfigRetrievalException.
      assertThrows(FailedToRegisterProviderException.class, () -> down.registerPullProvider(product, "p3", feed, null, 1L, null));
      assertThrows(FailedToRegisterProviderException.class, () -> down.registerPushProvider(new PushProviderSettings(product, "p3")));
      assertThrows(ProviderUpdateException.class, () -> down.updateProviderConfig(product, "p3", feed, 1L, null));
      assertThrows(FailedToUnregisterProviderException.class, () -> down.unregisterProvider("p3"));
      assertThrows(ProviderDeleteContentsException.class, () -> down.emptyProvider("p3"));
      assertThrows(ProviderConfigRetrievalException.class, () -> down.getProviderConfig("p3"));
      assertThrows(ProviderConfigRetrievalException.class, down::getAllProviderConfigs);
   }

   private static ProviderRegistrationMonitor newMonitor() throws Exception {
      // Built from the example's beans but with no earlier run behind it, so unlike the example's
      // monitor it still checks and registers.
      return new ProviderRegistrationMonitor(Example.bean(VsphereIsLibConfig.class),
            Example.bean(ProviderConfigManager.class), Example.bean(ProviderRegistrationManager.class));
   }
}
