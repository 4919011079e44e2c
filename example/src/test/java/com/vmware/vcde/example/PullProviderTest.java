/*
 * Tests the Atom change feed end to end over HTTP, and separately tests how `AtomFeedFactoryImpl`
 * builds change and full-sync feeds from dirty markers. `@BeforeAll` sets the owner's cookie, the
 * provider id and the demo store once, and every test shares them. Markers are written
 * asynchronously, so tests first call `settledGeneration` to wait until the newest generation
 * stops moving. After changing demo items they call `awaitMarkers` until exactly the expected
 * number of new markers exist. `feed` sends the generation to start after in a request header, and
 * `Reply` captures the status, the generation header, the content type and the body.
 */
package com.vmware.vcde.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.example.demo.DemoItem;
import com.vmware.vcde.example.demo.DemoItems;
import com.vmware.vcde.ispublishing.ChangeManager;
import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.QsId;
import com.vmware.vcde.ispublishing.VmodlEntityRef;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerEntity;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vcde.ispublishing.utils.XmlUtils;
import com.vmware.vcde.pullprovider.feed.AtomFeed;
import com.vmware.vcde.pullprovider.feed.AtomFeedFactory;
import com.vmware.vcde.pullprovider.feed.impl.AtomFeedFactoryImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Atom change feed and object content (over HTTP, with the session cookie of the inventory
 * service's owner, against the demo component), and the building of the feed.
 */
class PullProviderTest {

   /**
    * This is also the pattern other component ids are swapped in for, by replacing `=demo` in
    * `N2R`.
    */
   private static final String DEMO = "demo";
   /**
    * The expected link prefix up to `resourceId=`; tests append the id, `&generation=` and
    * `&opaque=` to rebuild whole entry links.
    */
   private static final String N2R = "/pullprovider/atom/n2r?componentId=demo&bindingClass="
         + DemoItem.class.getCanonicalName() + "&resourceId=";
   private static String cookie;
   private static String providerId;
   private static DemoItems demo;

   @BeforeAll
   static void inventoryServiceSession() throws Exception {
      cookie = Example.server().loginAsInventoryService();
      providerId = Example.bean(PublishingFramework.class).getPullProviderId();
      demo = Example.bean(DemoItems.class);
   }

   @Test
   void fullSyncInBatchesThenIncrementalChanges() throws Exception {
      // Writing `batchSize + 1` items forces the full sync to span at least two batches; for
      // example, with a batch size of 3 there are 4 new items plus the seed items.
      int batchSize = Example.bean(ConfigurationService.class).getInt("atom.batchSize");
      // Waiting for settling first means `awaitMarkers` counts only this test's markers, not late
      // ones from earlier tests.
      long start = settledGeneration();
      for (int i = 0; i <= batchSize; i++) {
         demo.put(new DemoItem("a1-" + i, "A1 " + i));
      }
      long newest = awaitMarkers(start, batchSize + 1);
      try {
         // From 0: every object once, created; each next batch asked for at the generation just answered
         Map<String, String> full = new HashMap<>();
         int batches = 0;
         Reply reply = feed(0);
         // Each next request asks from the generation the previous reply reported; the loop stops
         // at the first reply without entries, which includes any non-200 reply.
         for (; !entries(reply).isEmpty(); reply = feed(Long.parseLong(reply.generation))) {
            batches++;
            long max = 0;
            for (Element entry : entries(reply)) {
               // `put` returns null only on the first sight of an id, so an object repeated across
               // batches fails with its description.
               assertTrue(full.put(resourceId(entry), describe(entry)) == null, describe(entry));
               max = Math.max(max, Long.parseLong(text(entry, "generation")));
            }
            assertTrue(entries(reply).size() <= batchSize);
            // The reply's generation header equals the highest entry generation in that batch.
            assertEquals(Long.toString(max), reply.generation);
         }
         assertEquals(200, reply.status);
         assertEquals(Long.toString(newest), reply.generation);
         assertTrue(batches >= 2, "batches: " + batches);
         for (String id : new String[] { "item-1", "item-2", "a1-0", "a1-" + batchSize }) {
            assertTrue(full.get(id).startsWith("create " + id + " "), full.get(id));
         }
         // Field 2 of the `describe` string is the entry's generation.
         String a10 = full.get("a1-0").split(" ")[2];
         assertEquals("create a1-0 " + a10 + " " + N2R + "a1-0&generation=" + a10 + "&opaque=", full.get("a1-0"));

         // Then exactly the changes marked since, as the callback reports them
         demo.put(new DemoItem("a1-0", "renamed"));
         demo.remove("a1-1");
         // The object still exists, and its entry below is expected as `create`.
         Example.bean(ChangeManager.class).markAsDeleted(DemoItem.class, DEMO, "a1-2"); // still there
         demo.put(new DemoItem("a1-new", "new"));
         // Four markers: the rename, the removal, the explicit delete mark, and the new item.
         long changed = awaitMarkers(newest, 4);
         reply = feed(newest);
         assertEquals(200, reply.status);
         assertEquals(Long.toString(changed), reply.generation);
         // Entries come in marker order, and a modified object is reported as `create`.
         assertEquals(List.of("create a1-0", "delete a1-1", "create a1-2", "create a1-new"),
               entries(reply).stream().map(e -> text(e, "changekind") + " " + resourceId(e)).collect(toList()));
         assertEquals("create a1-new " + changed + " " + N2R + "a1-new&generation=" + changed + "&opaque=",
               describe(entries(reply).get(3)));
      } finally {
         for (int i = 0; i <= batchSize; i++) {
            demo.remove("a1-" + i);
         }
         demo.remove("a1-new");
      }
   }

   @Test
   void feedAnswers304WhenNothingIsNew400WhenAheadAnd404ForAnotherProvider() throws Exception {
      // The example's own jobs write and update markers meanwhile (new-marker signal): ask again
      // at the newest generation until nothing is new
      long newest;
      Reply reply;
      int tries = 0;
      do {
         // The example's own jobs may add markers between reads, so the test retries up to 10
         // times while the reply is still 200.
         newest = Example.bean(DirtyMarkerDao.class).getMaxGeneration();
         reply = feed(newest);
      } while (reply.status == 200 && ++tries < 10);
      assertEquals(304, reply.status);
      // A 304 echoes the asked generation in the header.
      assertEquals(Long.toString(newest), reply.generation);

      // Asking from beyond the newest generation gives 400, still echoing the asked generation.
      reply = feed(newest + 1000);
      assertEquals(400, reply.status);
      assertEquals(Long.toString(newest + 1000), reply.generation);

      // Another provider id gives 404 with no generation header.
      reply = get("/pullprovider/atom?providerId=urn:cis.other:node", 0L);
      assertEquals(404, reply.status);
      assertNull(reply.generation);
   }

   @Test
   void theRequestAfterA400GetsTheFullSync() throws Exception {
      assertEquals(400, feed(Example.bean(DirtyMarkerDao.class).getMaxGeneration() + 1000).status);
      Reply reply = feed(0);
      assertEquals(200, reply.status);
      // Reads every remaining batch of the full sync, until a reply has no entries.
      while (!entries(reply).isEmpty()) { // the rest of its batches
         reply = feed(Long.parseLong(reply.generation));
      }
   }

   @Test
   void fullSyncFromAnEmptyMarkerTable() throws Exception {
      // The cutoff is a second in the future, so every marker is deleted.
      Example.bean(DirtyMarkerDao.class).deleteRecordsOlderThanDate(new Date(System.currentTimeMillis() + 1000));
      try {
         Reply reply = feed(0);
         assertEquals(200, reply.status);
         // Even with no markers, the full sync lists the existing seed objects.
         assertTrue(entries(reply).stream().map(PullProviderTest::resourceId).collect(toList())
               .containsAll(List.of("item-1", "item-2")));
      } finally { // the seed items' markers again, written before the next test starts
         Example.bean(ChangeManager.class).markAsModified(DemoItem.class, DEMO, "item-1");
         Example.bean(ChangeManager.class).markAsModified(DemoItem.class, DEMO, "item-2");
         // Polls up to 100 times at 100 ms until both seed markers appear among the first 100
         // markers.
         for (int i = 0; i < 100 && Example.bean(DirtyMarkerDao.class).getDirtyMarkers(0, 100).stream()
               .filter(m -> m.getResourceId().startsWith("item-")).count() < 2; i++) {
            Thread.sleep(100);
         }
      }
   }

   @Test
   void objectContentOfAFeedEntry() throws Exception {
      long start = settledGeneration();
      // The name holds `&` and `<`, so the content must be escaped and read back unchanged.
      demo.put(new DemoItem("a2-item", "Fish & <chips>"));
      awaitMarkers(start, 1);
      try {
         Element entry = entries(feed(start)).get(0);
         Reply content = get(link(entry), null);
         assertEquals(200, content.status);
         // Spaces are stripped so both `text/xml; charset=utf-8` and `text/xml;charset=utf-8`
         // match.
         assertEquals("text/xml;charset=utf-8", content.type.replace(" ", ""));
         Element item = XmlUtils.stringToDocument(content.body).getDocumentElement();
         assertEquals("demoItem", item.getLocalName());
         // The root's `id` attribute in the `urn:vmware:queryservice` namespace equals the feed
         // entry's id.
         assertEquals(text(entry, "id"), item.getAttributeNS("urn:vmware:queryservice", "id"));
         assertEquals("a2-item", text(item, "id"));
         assertEquals("Fish & <chips>", text(item, "name"));
      } finally {
         demo.remove("a2-item");
      }
   }

   @Test
   void objectContent404ForUnknownComponentsAndGoneObjectsAndFailedSerializationLeavesTheNextFeed()
         throws Exception {
      // An unknown component gives 404, even with an empty generation.
      assertEquals(404, get(N2R.replace("=demo", "=a2-none") + "item-1&generation=&opaque=", null).status);

      long start = settledGeneration();
      // Three markers: create and delete of `a2-gone`, then `a2-broken`, whose content cannot be
      // written.
      demo.put(new DemoItem("a2-gone", "gone"));
      demo.remove("a2-gone");
      demo.put(unserializable());
      long generation = awaitMarkers(start, 3);
      try {
         List<Element> entries = entries(feed(start));
         assertEquals("delete a2-gone", text(entries.get(0), "changekind") + " " + resourceId(entries.get(0)));
         // The content of a deleted object gives 404, and content that fails to serialize gives
         // 500.
         assertEquals(404, get(link(entries.get(0)), null).status);
         assertEquals(500, get(link(entries.get(1)), null).status);

         // The entity whose content failed is left out of the next feed that holds it, and only of that one
         demo.put(unserializable());
         demo.put(new DemoItem("a2-ok", "ok"));
         long next = awaitMarkers(generation, 2);
         assertEquals(List.of("a2-ok"), entries(feed(generation)).stream().map(PullProviderTest::resourceId).collect(toList()));
         demo.put(unserializable());
         awaitMarkers(next, 1);
         assertEquals(List.of("a2-broken"), entries(feed(next)).stream().map(PullProviderTest::resourceId).collect(toList()));
      } finally {
         demo.remove("a2-broken");
         demo.remove("a2-ok");
      }
   }

   @Test
   void feedsKeepTheLatestMarkerPerObjectAndFullSyncAddsUnmarkedObjects() throws Exception {
      // A separate store and settings for component `a3`, used directly by the factory without the
      // server.
      DemoItems items = new DemoItems(null, null, "a3",
            List.of(new DemoItem("a3-1", "one"), new DemoItem("a3-2", "two"), new DemoItem("a3-3", "three")));
      PullProviderComponentSettings settings = new PullProviderComponentSettings("com.vmware.cis.vdcs", "a3",
            List.of(DemoItem.class), null, items);
      long t = System.currentTimeMillis();
      // Markers: `a3-1` created at 5 and edited at 7 with opaque data, `a3-gone` created at 6 and
      // deleted at 8, and `a3-2` deleted at 9 although the store still holds it.
      List<DirtyMarkerModel> markers = List.of(marker(5, "a3-1", "create", t, null),
            marker(6, "a3-gone", "create", t + 1, null), marker(7, "a3-1", "edit", t + 2, new byte[] { 1 }),
            marker(8, "a3-gone", "delete", t + 3, null), marker(9, "a3-2", "delete", t + 4, null));
      AtomFeedFactory factory = new AtomFeedFactoryImpl();

      // Starts an empty feed at generation 4; building it raises the generation to the highest
      // marker, 9.
      AtomFeed change = factory.generateEmptyAtomFeed("p", 4, new Date(t));
      factory.generateChangeAtomFeed(change, settings, markers, "/ctx");
      assertEquals(9, change.getGeneration());
      List<Element> entries = elements(change.toXml().getDocumentElement(), "entry");
      // There is one entry per object, from its latest marker, in generation order. `a3-2` appears
      // as `create` because the store still holds it, non-empty opaque data shows as
      // `opaque=true`, and the `/ctx` context path prefixes each link.
      assertEquals(List.of("create a3-1 7 /ctx" + N2R.replace("=demo", "=a3") + "a3-1&generation=7&opaque=true",
            "delete a3-gone 8 /ctx" + N2R.replace("=demo", "=a3") + "a3-gone&generation=8&opaque=",
            "create a3-2 9 /ctx" + N2R.replace("=demo", "=a3") + "a3-2&generation=9&opaque="),
            entries.stream().map(PullProviderTest::describe).collect(toList()));
      assertEquals(new QsId(DemoItem.class, "a3-1").toString(), text(entries.get(0), "id"));
      // Titles with `&` and `<` must come back unchanged from the feed's XML.
      change.setTitle("Fish & <chips>");
      change.getEntries().iterator().next().setTitle("one & <two>");
      assertEquals("Fish & <chips>", text(change.toXml().getDocumentElement(), "title"));
      assertEquals("one & <two>", text(elements(change.toXml().getDocumentElement(), "entry").get(0), "title"));

      AtomFeed full = factory.generateEmptyAtomFeed("p", 0, new Date(t));
      // Only markers 5 and 6 are given, with references to all three objects, at generation 6.
      // `a3-1` keeps its marker generation 5, and the marked `a3-gone`, which has no reference,
      // becomes a delete. The unmarked `a3-2` and `a3-3` are added as creates at generation 6.
      factory.generateFullSyncAtomFeed(full, settings, markers.subList(0, 2),
            List.of(ref("a3-1"), ref("a3-2"), ref("a3-3")), "", 6);
      assertEquals(List.of("create a3-1 5", "delete a3-gone 6", "create a3-2 6", "create a3-3 6"),
            elements(full.toXml().getDocumentElement(), "entry").stream()
                  .map(e -> text(e, "changekind") + " " + resourceId(e) + " " + text(e, "generation")).collect(toList()));
      // An object added without a marker has an empty generation in its link.
      assertTrue(describe(elements(full.toXml().getDocumentElement(), "entry").get(3)).endsWith("a3-3&generation=&opaque="));
   }

   /** A demo item the inventory serializer cannot write. */
   private static DemoItem unserializable() {
      // Throwing from `_getType` makes the inventory serializer fail on this item, which the
      // content endpoint answers with 500.
      return new DemoItem("a2-broken", "broken") {
         @Override
         public StructType _getType() {
            throw new IllegalStateException("no type");
         }
      };
   }

   /**
    * Builds an unsaved marker entity for component `a3` with `DemoItem` as its binding class.
    */
   private static DirtyMarkerModel marker(long generation, String id, String change, long time, byte[] opaque) {
      DirtyMarkerEntity marker = new DirtyMarkerEntity();
      marker.setGenerationNumber(generation);
      marker.setProviderId("a3");
      marker.setResourceId(id);
      marker.setBindingClassName(DemoItem.class.getCanonicalName());
      marker.setChangeType(change);
      marker.setTimestamp(new Date(time));
      marker.setOpaqueData(opaque);
      return marker;
   }

   private static VmodlEntityRef ref(String id) {
      return new VmodlEntityRef(id, DemoItem.class);
   }

   private static final class Reply {
      final int status;
      final String generation;
      final String type;
      final String body;

      Reply(HttpURLConnection connection) throws Exception {
         status = connection.getResponseCode();
         // Null when the response has no such header, as with the 404 for another provider.
         generation = connection.getHeaderField("X-Vmomi-Current-Generation");
         type = connection.getContentType();
         // Statuses of 400 and above carry their body on the error stream; a null stream gives an
         // empty body.
         InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
         body = in == null ? "" : new String(in.readAllBytes(), UTF_8);
      }
   }

   /** A GET with the inventory service's session cookie and, when given, the generation it asks from. */
   private static Reply get(String path, Long generation) throws Exception {
      HttpURLConnection connection = (HttpURLConnection) new URL(Example.url(path)).openConnection();
      connection.setRequestProperty("Cookie", cookie);
      if (generation != null) {
         // The feed answers with the changes after this generation; a null generation sends no
         // header, as for content links.
         connection.setRequestProperty("x-vmomi-if-modified-since-generation", generation.toString());
      }
      return new Reply(connection);
   }

   private static Reply feed(long generation) throws Exception {
      return get("/pullprovider/atom?providerId=" + providerId, generation);
   }

   /**
    * The newest generation once the markers still queued by earlier tests (their last deletes) are
    * written: read until it holds for 300 ms.
    */
   private static long settledGeneration() throws Exception {
      DirtyMarkerDao dao = Example.bean(DirtyMarkerDao.class);
      long newest = dao.getMaxGeneration();
      // Polls every 300 ms, up to 30 times, until two reads agree, and returns the last value read
      // even if it never settles.
      for (int i = 0; i < 30; i++) {
         Thread.sleep(300);
         long now = dao.getMaxGeneration();
         if (now == newest) {
            break;
         }
         newest = now;
      }
      return newest;
   }

   /** Waits for count more dirty markers after the generation; @return the newest generation. */
   private static long awaitMarkers(long after, int count) throws Exception {
      DirtyMarkerDao dao = Example.bean(DirtyMarkerDao.class);
      for (int i = 0; i < 100; i++) {
         // Asking for one more than `count` lets the exact-size assertion catch unexpected extra
         // markers.
         List<DirtyMarkerModel> markers = dao.getDirtyMarkers(after, count + 1);
         if (markers.size() >= count) {
            assertEquals(count, markers.size());
            // Returns the generation of the `count`-th marker after `after`.
            return markers.get(count - 1).getGenerationNumber();
         }
         Thread.sleep(100);
      }
      // `fail` always throws; the `return` only satisfies the compiler.
      return fail("no " + count + " markers after " + after);
   }

   private static List<Element> entries(Reply reply) throws Exception {
      // A non-200 reply yields no entries, which ends the batch loops on 304 or 400.
      return reply.status != 200 ? List.of() : elements(XmlUtils.stringToDocument(reply.body).getDocumentElement(), "entry");
   }

   private static List<Element> elements(Element parent, String name) {
      // The `"*"` namespace matches elements of any namespace, at any depth below the parent.
      NodeList nodes = parent.getElementsByTagNameNS("*", name);
      List<Element> elements = new ArrayList<>();
      for (int i = 0; i < nodes.getLength(); i++) {
         elements.add((Element) nodes.item(i));
      }
      return elements;
   }

   private static String text(Element parent, String name) {
      return elements(parent, name).get(0).getTextContent();
   }

   private static String link(Element entry) {
      return elements(entry, "link").get(0).getAttribute("href");
   }

   private static String resourceId(Element entry) {
      // Captures the `resourceId` query value up to the next `&`; if the link has none, the whole
      // link is returned.
      return link(entry).replaceAll(".*&resourceId=([^&]*).*", "$1");
   }

   /** "changekind resourceId generation link" */
   private static String describe(Element entry) {
      return text(entry, "changekind") + " " + resourceId(entry) + " " + text(entry, "generation") + " " + link(entry);
   }
}
