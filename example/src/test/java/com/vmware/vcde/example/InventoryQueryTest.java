/*
 * Checks queries of DemoItem documents that belong to the registered provider in the inventory
 * service. Before all tests two documents are stored through the inventory server, and after all
 * tests the provider is emptied. The XML DAO, the model DAO and the query utilities are each asked
 * for the same documents. The second test covers no matches, unknown classes, failing queries, and
 * the timing of handleQueryError.
 */
package com.vmware.vcde.example;

import static com.vmware.vcde.example.ProviderRegistrationTest.PROVIDER;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.is.SerializerFactory;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.example.demo.DemoItem;
import com.vmware.vcde.ispublishing.QsId;
import com.vmware.vcde.ispublishing.dao.impl.XmlIsQueryDao;
import com.vmware.vcde.ispublishing.provider.ProviderRegistrationManager;
import com.vmware.vcde.ispublishing.utils.InvQueryServiceUtils;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.query.client.provider.ProviderClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import standin.Servers;
import standin.invsvc.InventoryServer;

/** P8: queries of the provider's documents held by the inventory service. */
class InventoryQueryTest {

   /**
    * Product name handed to both DAOs together with the provider id.
    */
   private static final String PRODUCT = "com.vmware.cis.vdcs";
   private static final String DEMO_ITEM = DemoItem.class.getName();
   /**
    * Declares urn:vim25 as the default element namespace, so unprefixed names such as demoItem in
    * the XQuery match the stored elements.
    */
   private static final String NS = "declare default element namespace 'urn:vim25'; ";

   @BeforeAll
   static void documentsOfTheProvider() throws Exception {
      // Makes sure the provider is registered before its documents are stored.
      ProviderRegistrationTest.registered();
      InventoryServer inventory = Servers.find("https://vc.example.local/invsvc/vmomi/sdk", InventoryServer.class);
      // Stores p8-a named Alpha and p8-b named Beta as XML documents of the provider.
      inventory.putDocument(PROVIDER, xml(new DemoItem("p8-a", "Alpha")));
      inventory.putDocument(PROVIDER, xml(new DemoItem("p8-b", "Beta")));
   }

   @AfterAll
   static void emptied() throws Exception {
      // Empties the provider so these documents do not reach other test classes.
      Example.bean(ProviderRegistrationManager.class).emptyProvider(PROVIDER);
   }

   /**
    * Serializes the item with a fresh serializer into a byte buffer and decodes it as UTF-8.
    */
   static String xml(DemoItem item) throws Exception {
      SerializerFactory factory = new SerializerFactory();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      factory.createSerializer(null).serialize(item, factory.createXmlOutputHandler(out), null);
      return out.toString(StandardCharsets.UTF_8);
   }

   @SuppressWarnings("unchecked")
   static PooledAutoCloseFactory<ProviderClient> pool() throws Exception {
      return Example.context().getBean("invsvcClientPooledAutoCloseFactory", PooledAutoCloseFactory.class);
   }

   private static List<String> names(List<?> items) {
      // Every item must be a DemoItem, or the cast fails.
      return items.stream().map(item -> ((DemoItem) item).getName()).collect(toList());
   }

   @Test
   void daosAndQueryUtilsAnswerTheProvidersObjects() throws Exception {
      // QsId builds the document id from the class and the resource id.
      String documentId = new QsId(DemoItem.class, "p8-a").toString();
      XmlIsQueryDao xmlDao = new XmlIsQueryDao(pool(), PRODUCT, PROVIDER, DemoItem.class);
      Document alpha = xmlDao.getByDocumentId(documentId);
      // The resource attribute in the queryservice namespace holds the urn:vapi:<type>:<id> form
      // of the item.
      assertEquals("urn:vapi:" + DemoItem.RESOURCE_TYPE + ":p8-a",
            alpha.getDocumentElement().getAttributeNS("urn:vmware:queryservice", "resource"));
      assertEquals(1, xmlDao.getByResourceId("p8-b").size());
      assertEquals(2, xmlDao.getAll().size());
      // TARGET_SPECIFIC_UUID limits the XQuery to this provider's documents.
      assertEquals(1, xmlDao.query(NS + "/demoItem[name='Beta']", Map.of("TARGET_SPECIFIC_UUID", PROVIDER)).size());

      InvQueryServiceUtils.ModelQueryDao modelDao = new InvQueryServiceUtils.ModelQueryDao(pool(), PRODUCT, PROVIDER, DemoItem.class);
      assertEquals("Alpha", ((DemoItem) modelDao.getByDocumentId(documentId)).getName());
      // The model DAO is given the full urn form of the resource id, while the XML DAO above took
      // the bare id p8-b.
      assertEquals(List.of("Beta"), names(modelDao.getByResourceId("urn:vapi:" + DemoItem.RESOURCE_TYPE + ":p8-b")));
      assertEquals(List.of("Alpha", "Beta"), names(modelDao.getAll()));
      assertEquals(List.of("Beta"), names(modelDao.query(NS + "/demoItem[id='p8-b']", Map.of("TARGET_SPECIFIC_UUID", PROVIDER))));

      InvQueryServiceUtils utils = Example.bean(InvQueryServiceUtils.class);
      assertEquals(List.of("Alpha"), names(utils.handleQuery("p8-a", DEMO_ITEM)));
      assertEquals(List.of("Beta"), names(utils.handleXQuery(DEMO_ITEM, NS + "/demoItem[name='Beta']")));
      // With a null second argument the document is found and returned as an XML string. With
      // "other-vc" in that position, as in the next test, the result is NotFound.
      String found = utils.handleQueryXml("p8-b", null, DEMO_ITEM);
      assertTrue(found.startsWith("<demoItem") && found.contains("<name>Beta</name>"), found);
   }

   @Test
   void noneFoundUnknownClassesFailedQueriesAndTheRetryWindow() throws Exception {
      InvQueryServiceUtils utils = Example.bean(InvQueryServiceUtils.class);
      // The XML DAO returns null for an unknown document id, whereas the utilities below throw
      // NotFound.
      assertNull(new XmlIsQueryDao(pool(), PRODUCT, PROVIDER, DemoItem.class).getByDocumentId("urn:none"));
      assertThrows(NotFound.class, () -> utils.handleQuery("p8-none", DEMO_ITEM));
      assertThrows(NotFound.class, () -> utils.handleQueryXml("p8-a", "other-vc", DEMO_ITEM));
      // An XQuery with no match returns an empty list instead of throwing.
      assertEquals(List.of(), utils.handleXQuery(DEMO_ITEM, NS + "/demoItem[name='none']"));
      // Another provider's objects are not found
      assertThrows(NotFound.class, () -> utils.handleQuery("p8-a", DEMO_ITEM, PRODUCT, "5a7c2f10-0000-4000-8000-00000000e1a1"));

      // An unknown class gives InvalidArgument from handleQuery and handleQueryXml but
      // InternalServerError from handleXQuery.
      assertThrows(InvalidArgument.class, () -> utils.handleQuery("p8-a", "no.such.Item"));
      assertThrows(InvalidArgument.class, () -> utils.handleQueryXml("p8-a", null, "no.such.Item"));
      assertThrows(InternalServerError.class, () -> utils.handleXQuery("no.such.Item", NS + "/demoItem"));
      assertThrows(InternalServerError.class, () -> utils.handleXQuery(DEMO_ITEM, "/demoItem[")); // refused query

      // A failure first seen 121 seconds ago gets false, and one seen 100 seconds ago gets true.
      // The call that returns true also waits at least 6 seconds before returning, measured from
      // now.
      long now = System.currentTimeMillis();
      assertFalse(utils.handleQueryError("q", now - 121 * 1000L));
      assertTrue(utils.handleQueryError("q", now - 100 * 1000L));
      assertTrue(System.currentTimeMillis() - now >= 6000, "waited before the retry");
   }
}
