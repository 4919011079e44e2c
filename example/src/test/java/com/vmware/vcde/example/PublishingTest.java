/*
 * Tests the publishing layer of the example context. ChangeManager marks become dirty-marker rows
 * and default ACLs in the authorization service, and a lost database connection is retried. The
 * file also covers component registration, the marker purger, the new-marker flag of
 * DirtyMarkerMonitor and endpoints from ComponentConfig. Rows are written in the background, so
 * rows polls DirtyMarkerDao for markers above a generation taken at the start of a test and
 * filters them by a resource-id prefix unique to that test. acl reads a document's own entries
 * through an authorization client made with the example's token.
 */
package com.vmware.vcde.example;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vcde.common.services.authorization.AuthorizationConfig;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.example.demo.DemoItem;
import com.vmware.vcde.example.demo.DemoItems;
import com.vmware.vcde.ispublishing.ChangeManager;
import com.vmware.vcde.ispublishing.ChangeManager.DirtyMarker;
import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.impl.ChangeManagerImpl;
import com.vmware.vcde.ispublishing.impl.PublishingFrameworkImpl;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerEntity;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerMonitor;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerPurgerRunnable;
import com.vmware.vcde.ispublishing.provider.ComponentConfig;
import com.vmware.vcde.ispublishing.provider.ProviderConfigManager;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.dataservice.accesscontrol.AclMapping;
import com.vmware.vsphere.common.impl.PrincipalIdImpl;
import com.vmware.vsphere.common.impl.SecurityContextHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import org.hibernate.exception.JDBCConnectionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Recording changes, the pull provider's components, purging old markers, the new-marker signal and
 * component endpoints from the lookup service, as the example joins them.
 */
class PublishingTest {

   private static final String DEMO = "demo";
   /**
    * The owner group entry that creation gives a document, role [-1], ahead of the creating user's
    * own entry.
    */
   private static final String OWNER_GROUP = "vsphere.local\\vpxd-extension-machine-0001 group [-1]";

   @Test
   void changesBecomeDirtyMarkerRowsAndSetTheDefaultAuthorization() throws Exception {
      ChangeManager changes = Example.bean(ChangeManager.class);
      // The highest generation before this test; every row of the test is looked for above it.
      long start = Example.bean(DirtyMarkerDao.class).getMaxGeneration();
      // The principal set here becomes each row's owner and the user entry of the new ACLs. The
      // finally clear keeps it from staying on this thread for later tests.
      SecurityContextHolder.setPrincipalId(new PrincipalIdImpl("carol", "corp"));
      try {
         changes.markAsCreated(DemoItem.class, DEMO, "p1-a");
         changes.markAsCreated(DemoItem.class, DEMO, "p1-b", new byte[] { 1 });
         changes.markAsCreated(Arrays.asList(marker("p1-c", 2), marker("p1-d", 3)));
         assertEquals(OWNER_GROUP + ", corp\\carol user [-1]", acl("p1-a"));
         assertEquals(OWNER_GROUP + ", corp\\carol user [-1]", acl("p1-c"));
         changes.markAsModified(DemoItem.class, DEMO, "p1-a");
         changes.markAsModified(DemoItem.class, DEMO, "p1-b", new byte[] { 4 });
         changes.markAsModified(Collections.singletonList(marker("p1-c", 5)));
         changes.markAsDeleted(DemoItem.class, DEMO, "p1-a");
         changes.markAsDeleted(DemoItem.class, DEMO, "p1-b", new byte[] { 6 });
         changes.markAsDeleted(Collections.singletonList(marker("p1-c", 7)));
         // Deletion removes the document's whole entry list, so deleted ids read back empty while
         // p1-d, which was never deleted, keeps its ACL.
         assertEquals("", acl("p1-a"));
         assertEquals("", acl("p1-c"));
         assertEquals(OWNER_GROUP + ", corp\\carol user [-1]", acl("p1-d"));
      } finally {
         SecurityContextHolder.clear();
      }
      // One row per marker, in the order of the calls (the generation rises), none lost
      List<DirtyMarkerModel> rows = rows(start, "p1-", 10);
      // Opaque bytes are shown as their numbers, and "-" marks a call that passed none.
      assertEquals("create p1-a -, create p1-b 1, create p1-c 2, create p1-d 3, edit p1-a -, edit p1-b 4,"
            + " edit p1-c 5, delete p1-a -, delete p1-b 6, delete p1-c 7", describe(rows));
      for (DirtyMarkerModel row : rows) {
         assertEquals(DEMO, row.getProviderId());
         assertEquals(DemoItem.class.getCanonicalName(), row.getBindingClassName());
         assertEquals("carol@corp", row.getOwner());
         // Every row here has its permission assigned, since all authorization calls succeeded.
         assertTrue(row.isPermissionAssigned() && row.getTimestamp() != null && row.getGenerationNumber() > start);
      }
   }

   @Test
   void failedAuthorizationLeavesPermissionUnassigned() throws Exception {
      ChangeManager changes = Example.bean(ChangeManager.class);
      DirtyMarkerDao dao = Example.bean(DirtyMarkerDao.class);
      long start = dao.getMaxGeneration();
      // A resource id that makes no document URI fails the authorization call
      changes.markAsCreated(DemoItem.class, DEMO, "p1 bad");
      changes.markAsModified(DemoItem.class, DEMO, "p1 bad");
      changes.markAsDeleted(DemoItem.class, DEMO, "p1 bad");
      // A component that is not registered needs no permission: no ACL, nothing to retry
      changes.markAsCreated(DemoItem.class, "p1-other", "p1 other");
      List<DirtyMarkerModel> rows = rows(start, "p1 ", 4);
      // Create and delete of the bad id record permissionAssigned false while its edit records
      // true, and the create for the unregistered component is true with no ACL.
      assertEquals("create p1 bad false, edit p1 bad true, delete p1 bad false, create p1 other true", rows.stream()
            .map(r -> r.getChangeType() + " " + r.getResourceId() + " " + r.isPermissionAssigned()).collect(joining(", ")));
      assertEquals("", acl("p1 other"));
      // Undone, so the authorization job of the example does not retry them
      rows.forEach(r -> r.setPermissionAssigned(true));
      dao.update(rows);
   }

   @Test
   void lostDatabaseConnectionIsRetriedOtherFailuresDropTheBatch() throws Exception {
      DirtyMarkerDao dao = Example.bean(DirtyMarkerDao.class);
      Deque<RuntimeException> failures = new ConcurrentLinkedDeque<>();
      // The proxy throws the next queued failure from insert and otherwise forwards every call to
      // the real DAO. It unwraps InvocationTargetException so callers see the DAO's own exception.
      DirtyMarkerDao failing = (DirtyMarkerDao) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { DirtyMarkerDao.class }, (proxy, method, args) -> {
               RuntimeException failure = method.getName().equals("insert") ? failures.poll() : null;
               if (failure != null) {
                  throw failure;
               }
               try {
                  return method.invoke(dao, args);
               } catch (InvocationTargetException e) {
                  throw e.getCause();
               }
            });
      // A separate ChangeManagerImpl over the failing DAO, autowired from the example context for
      // its other dependencies and destroyed in finally.
      ChangeManagerImpl changes = new ChangeManagerImpl(failing);
      Example.context().getAutowireCapableBeanFactory().autowireBean(changes);
      try {
         long start = dao.getMaxGeneration();
         // The lost-connection failure makes the batch retry, so the row still arrives, but only
         // after at least five seconds, as the timing check shows.
         failures.add(new JDBCConnectionException("lost", new SQLException("connection lost", "08003")));
         long begin = System.currentTimeMillis();
         changes.markAsModified(DemoItem.class, DEMO, "p1-retried");
         assertEquals("edit p1-retried -", describe(rows(start, "p1-retried", 1)));
         assertTrue(System.currentTimeMillis() - begin >= 5000, "retried after five seconds");

         // Any other exception drops that batch. Waiting for the later p1-kept row first shows
         // that writing went on, which gives meaning to the check that p1-dropped never appears.
         failures.add(new IllegalStateException("not a connection failure"));
         changes.markAsModified(DemoItem.class, DEMO, "p1-dropped");
         changes.markAsModified(DemoItem.class, DEMO, "p1-kept");
         rows(start, "p1-kept", 1);
         assertEquals(0, rows(start, "p1-dropped", 0).size());
      } finally {
         changes.destroy();
      }
   }

   @Test
   void componentsRegisterOnceAndNameTheProvider(@TempDir Path dir) throws Exception {
      PublishingFramework framework = Example.bean(PublishingFramework.class);
      assertEquals("com.vmware.cis.vdcs", framework.getProductName());
      assertEquals("urn:cis.vdcs:6f1d5a2e-0000-4000-8000-000000000001", framework.getPullProviderId());
      // A registered component's settings carry the framework's product name.
      assertEquals(framework.getProductName(), framework.getPullProviderComponentSettings(DEMO).getProductName());

      DemoItems callback = Example.bean(DemoItems.class);
      PullProviderComponentSettings settings = new PullProviderComponentSettings(framework.getProductName(),
            "p2", Collections.singletonList(DemoItem.class), null, callback);
      framework.registerPullProviderComponent(settings);
      try {
         // A second registration under the same id is ignored: the settings read back are still
         // the first ones.
         framework.registerPullProviderComponent(new PullProviderComponentSettings(framework.getProductName(),
               "p2", Collections.emptyList(), Collections.singletonList(DemoItem.class), callback));
         assertEquals(settings, framework.getPullProviderComponentSettings("p2"));
         assertTrue(framework.getPullProviderComponents().containsAll(Arrays.asList(DEMO, "p2")));
      } finally {
         // Unregistered in finally, so the framework keeps only the example's own component
         // whatever the asserts do.
         framework.unregisterProviderComponent("p2");
      }
      assertNull(framework.getPullProviderComponentSettings("p2"));
      assertFalse(framework.getPullProviderComponents().contains("p2"));

      // A blank cell.uuid gives no provider id
      try (GenericApplicationContext context = new GenericApplicationContext()) {
         // The annotation processors give this bare context the injection that
         // ProviderConfigManager needs, and the settings file holds only a cell.uuid of a single
         // space.
         AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
         context.registerBean(ConfigurationService.class,
               Files.writeString(dir.resolve("blank.properties"), "cell.uuid= \n").toString());
         context.registerBean(ProviderConfigManager.class, d -> d.getPropertyValues().add("serviceName", "vdcs"));
         context.refresh();
         PublishingFramework blank = new PublishingFrameworkImpl(context.getBean(ProviderConfigManager.class));
         assertEquals("No cell uuid", assertThrows(IllegalStateException.class, blank::getPullProviderId).getMessage());
      }
   }

   @Test
   void purgerDeletesMarkersOlderThanItsHours() throws Exception {
      DirtyMarkerDao dao = Example.bean(DirtyMarkerDao.class);
      long start = dao.getMaxGeneration();
      // Rows 49 and 47 hours old fall on either side of the purger's 48-hour limit, so only the
      // older one is deleted.
      long hour = 3600 * 1000L;
      dao.insert(Arrays.asList(row("p5-old", new Date(System.currentTimeMillis() - 49 * hour)),
            row("p5-new", new Date(System.currentTimeMillis() - 47 * hour))));
      Example.bean(DirtyMarkerPurgerRunnable.class).run(); // dirtyMarker.persistenceHours=48
      assertEquals("create p5-new -", describe(rows(start, "p5-", 1)));
   }

   @Test
   void committedMarkerSignalsOnce() throws Exception {
      DirtyMarkerDao dao = Example.bean(DirtyMarkerDao.class);
      DirtyMarkerMonitor monitor = Example.bean(DirtyMarkerMonitor.class);
      // Waits for the seed markers, then clears the flag with one call, so that the false that
      // follows is not caused by them.
      rows(0, "item-", 2); // the demo's seed markers, written in the background at start
      monitor.hasNewDirtyMarker(true);
      assertFalse(monitor.hasNewDirtyMarker(true));

      DirtyMarkerEntity row = row("p6", new Date());
      dao.insert(row);
      // A false argument reads the flag without clearing it: the next call with true still sees it
      // and clears it.
      assertTrue(monitor.hasNewDirtyMarker(false));
      assertTrue(monitor.hasNewDirtyMarker(true));
      assertFalse(monitor.hasNewDirtyMarker(true));
      row.setOpaqueData(new byte[] { 1 });
      // Updating a row that already exists raises the flag as well.
      dao.update(Collections.singletonList(row));
      assertTrue(monitor.hasNewDirtyMarker(true));
      assertFalse(monitor.hasNewDirtyMarker(true));

      // A batch whose second row is refused rolls back as a whole
      long start = dao.getMaxGeneration();
      DirtyMarkerEntity refused = row("p6-refused", new Date());
      // A null change type makes the insert fail. The first row of the batch is rolled back with
      // it, and no flag is raised.
      refused.setChangeType(null);
      assertThrows(RuntimeException.class, () -> dao.insert(Arrays.asList(row("p6-rolled-back", new Date()), refused)));
      assertEquals(0, rows(start, "p6-", 0).size());
      assertFalse(monitor.hasNewDirtyMarker(true));
   }

   @Test
   void componentEndpointsComeFromTheLookupService() throws Exception {
      ComponentConfig config = Example.bean(ComponentConfig.class);
      URI vapi = URI.create("https://vc.example.local/vdcs"); // lookup.txt: cis.vdcs
      assertEquals(vapi, config.getPrimaryUri());
      assertEquals(vapi, config.getVapiUri());
      assertEquals("com.vmware.vcde.example.session", config.getSessionManagerInterfaceId());
      assertEquals("create", config.getLoginMethodId());
      assertEquals("session_token_vdcs", config.getSessionCookieName());
   }

   private static DirtyMarker<DemoItem> marker(String id, int opaque) {
      // One byte of opaque data, which describe shows as that number.
      return new DirtyMarker<>(DemoItem.class, DEMO, id, new byte[] { (byte) opaque });
   }

   private static DirtyMarkerEntity row(String id, Date timestamp) {
      DirtyMarkerEntity row = new DirtyMarkerEntity();
      // Rows inserted directly go under the provider id "tests" with permission already assigned,
      // so nothing waits on authorization for them.
      row.setProviderId("tests");
      row.setResourceId(id);
      row.setBindingClassName(DemoItem.class.getCanonicalName());
      row.setChangeType("create");
      row.setTimestamp(timestamp);
      row.setPermissionAssigned(true);
      return row;
   }

   /** Waits for at least count rows after the generation whose resource id starts with prefix. */
   private static List<DirtyMarkerModel> rows(long after, String prefix, int count) throws Exception {
      DirtyMarkerDao dao = Example.bean(DirtyMarkerDao.class);
      for (int i = 0; i < 100; i++) {
         List<DirtyMarkerModel> rows = dao.getDirtyMarkers(after, 100000).stream()
               .filter(r -> r.getResourceId().startsWith(prefix)).collect(toList());
         // Up to 100 tries at 100 ms each. With count 0 it returns at the eleventh try, about a
         // second in, so the caller can check that rows did not appear. Otherwise it returns as
         // soon as count rows match, and fails after the last try.
         if (count == 0 ? i == 10 : rows.size() >= count) {
            return rows;
         }
         Thread.sleep(100);
      }
      return fail("no " + count + " rows of " + prefix);
   }

   private static String describe(List<DirtyMarkerModel> rows) {
      // Opaque data is shown as comma-separated numbers without brackets, for example {4} as 4, or
      // as "-" when there is none.
      return rows.stream().map(r -> r.getChangeType() + " " + r.getResourceId() + " "
            + (r.getOpaqueData() == null ? "-" : Arrays.toString(r.getOpaqueData()).replaceAll("[\\[\\]]", "")))
            .collect(joining(", "));
   }

   /** The document's own ACL entries in the inventory service: "DOMAIN\name user|group [roles]". */
   private static String acl(String id) throws Exception {
      // A space in the resource id is written as %20, so an id such as "p1 other" still gives a
      // valid URI.
      URI document = URI.create("urn:vapi:" + DemoItem.RESOURCE_TYPE + ":" + id.replace(" ", "%20"));
      AuthorizationServiceClient client = Example.bean(AuthorizationConfig.class).retrieveClient(
            Example.context().getBean("securityTokenManager", SecurityTokenManager.class).getToken());
      // getPermissions can return mappings for other documents as well, so only the one for this
      // exact document counts. With no such mapping the result is an empty string.
      for (AclMapping mapping : client.getPermissions(document)) {
         if (mapping.getDocument().equals(document)) {
            return Arrays.stream(mapping.getAccessControlList()).map(PublishingTest::entry).collect(joining(", "));
         }
      }
      return "";
   }

   private static String entry(AccessControl acl) {
      return acl.getPrincipal().getName() + (acl.getPrincipal().isGroup() ? " group " : " user ")
            + Arrays.toString(acl.getRoles());
   }
}
