/*
 * Runs XQuery lookups for one model type through a query dispatcher taken from a pooled provider
 * client, and returns each matching object as its own DOM Document. The constructor instantiates
 * the model class once to derive the element name to query (the last segment of the type name,
 * underscores folded into mixed case) and the resource type of its first model key field. The
 * lookup methods build XQuery strings from fixed namespace declarations, that element name and an
 * escaped literal, then pass them with default options to the two-argument query, which borrows a
 * client, times the call, parses the response stream and splits its resultSet root into per-object
 * documents.
 */
package com.vmware.vcde.ispublishing.dao.impl;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.IdType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vcde.ispublishing.QsId;
import com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao;
import com.vmware.vcde.ispublishing.utils.XmlUtils;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.impl.QueryDispatcherImpl;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticTimer;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlIsQueryDao   implements InventoryServiceQueryDao<Document> {

   private static final Logger logger = LoggerHelper.getLogger(XmlIsQueryDao.class
         .getName());

   /**
    * Expected name of the response's root element; any other root gives an empty result rather
    * than an exception.
    */
   private static final String IS_RESULT_ROOT_NODE = "resultSet";

   private final PooledAutoCloseFactory<ProviderClient> providerClientAutoCloseFactory;
   private final String providerId;
   private final String componentName;

   private final Class<? extends Structure> modelClass;
   /**
    * Set only by initVmodlFields during construction and used as the element name in every
    * generated XQuery path.
    */
   private String simpleModelTypeName;

   /**
    * Resource type of the model's first key field, taken from its IdType; also set only during
    * construction.
    */
   private String resourceTypeName;

   /**
    * @param providerClientAutoCloseFactory
    * @param componentName
    * @param providerId
    * @param modelClass
    */
   public XmlIsQueryDao(
         PooledAutoCloseFactory<ProviderClient> providerClientAutoCloseFactory,
         String componentName,
         String providerId,
         Class<? extends Structure> modelClass) {
      if (providerClientAutoCloseFactory == null) {
         throw new NullPointerException("providerClientAutoCloseFactory");
      }

      if (StringUtils.isEmpty(componentName)) {
         throw new IllegalArgumentException("'componentName' cannot be null nor empty");
      }

      if (StringUtils.isEmpty(providerId)) {
         throw new IllegalArgumentException("'providerId' cannot be null nor empty");
      }

      if (modelClass == null) {
         throw new NullPointerException("modelClass");
      }

      this.providerClientAutoCloseFactory = providerClientAutoCloseFactory;
      this.providerId = providerId;
      this.componentName = componentName;
      this.modelClass = modelClass;

      // Runs after all fields are assigned and throws IllegalArgumentException if the class cannot
      // be instantiated, is not a static structure, or has no model key field, so no DAO is built
      // for such a class.
      initVmodlFields(modelClass);
   }


   public String getVmodlTypeName() {
      return this.simpleModelTypeName;
   }


   public String getResourceTypeName() {
      return this.resourceTypeName;
   }


   public String getProviderId() {
      return providerId;
   }


   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#getByDocumentId(java.lang.
    * String)
    */
   @Override
   public Document getByDocumentId(String qsId) throws Exception {
      if (StringUtils.isEmpty(qsId)) {
         throw new IllegalArgumentException("'qsId' cannot be null nor empty");
      }
      // Example: with element name virtualMachine and id a'b, the path after the namespace
      // declarations is /virtualMachine[@qs:id='a''b'].
      String xQuery = String.format(getXqueryDeclarations()
            + "/%s[@qs:id='%s']",
            simpleModelTypeName, escapeXqueryLiteral(qsId));

      List<Document> docList = query(xQuery, createQueryOptions());
      Document ret = null;

      // Zero matches return null and exactly one returns that document; more than one leaves null,
      // or throws AssertionError when assertions are enabled.
      if (docList.size() == 1) {
         ret = docList.get(0);
      } else if (docList.size() > 1) {
         assert false; // NOTE: Should not happen, the document id is unique.
      }

      return ret;
   }


   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#getByResourceId(java.lang.String
    * )
    */
   @Override
   public List<Document> getByResourceId(String resourceId) throws Exception {
      if (StringUtils.isEmpty(resourceId)) {
         throw new IllegalArgumentException("'resourceId' cannot be null nor empty");
      }

      // QsId combines the model class and the caller's id into the value stored in the qs:resource
      // attribute, and the query matches that form, not the raw id.
      QsId qsId = new QsId(modelClass, resourceId);
      String xQuery = String.format(getXqueryDeclarations()
            + "/%s[@qs:resource='%s']",
            simpleModelTypeName, escapeXqueryLiteral(qsId.getQsResourceId()));

      return query(xQuery, createQueryOptions());
   }


   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#getAll()
    */
   @Override
   public List<Document> getAll() throws Exception {
      // No predicate, so every element of this model type in the default urn:vim25 namespace is
      // selected.
      String xQuery = String.format(getXqueryDeclarations()
            + "/%s", simpleModelTypeName);

      return query(xQuery, createQueryOptions());
   }


   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#query(java.lang.String,
    * java.util.Map)
    */
   @Override
   public List<Document> query(String xQuery, Map<String, Object> queryOptions)
         throws Exception {
      if (StringUtils.isEmpty(xQuery)) {
         throw new IllegalArgumentException("'xQuery' cannot be null nor empty");
      }
      logger.debug("Executing xquery: {0}", xQuery);


      // The IS publishing diagnostics logger supplies the timer that records each query's duration
      // in milliseconds under is_queries.
      DiagnosticsLogger diagnosticLogger =
            DiagnosticsLoggerFactory.getInstance().getLogger(
                  ComponentType.IS_PUBLISHING);

      // abuse try with resources to have autoclose
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> pooledAutoCloseClient =
            providerClientAutoCloseFactory.getAutoCloseable()) {
         // try with resources
         try (DiagnosticTimer diagnosticTimer =
               diagnosticLogger
                     .rateSampleTimer("is_queries", Unit.MILLISECONDS)) {
            // The inner timer closes before the outer pooled handle, so the timing covers
            // dispatch, parsing and extraction, and the handle is closed whether the query returns
            // or throws.
            ProviderClient client = pooledAutoCloseClient.getClient();
            QueryDispatcher qd = client.getQueryDispatcher();
            QueryDispatcher.QueryResponse qr = qd.query(xQuery, queryOptions);
            // The whole response stream is parsed into one DOM before any object is extracted.
            Document xmlDoc = XmlUtils.streamToDocument(qr.getResponseStream());


            // nodeToString runs on every query, even when debug output is off, because Java builds
            // the argument before the call.
            logger.debug("Results of xquery:\n{0}", XmlUtils.nodeToString(xmlDoc));

            return extractObjectDocuments(xmlDoc);
         }
      }
   }


   /**
    * Copies each direct element child of the root into a standalone Document by serializing it to
    * a string and reparsing it; text and comment nodes between elements are skipped.
    */
   private static List<Document> extractObjectDocuments(Document xmlDoc) {
      ArrayList<Document> docList = new ArrayList<>();
      Element root = xmlDoc.getDocumentElement();

      if (!root.getNodeName().equals(IS_RESULT_ROOT_NODE)) {
         logger.error(
               "Invalid response format. XML document does not have the root node: "
                     + IS_RESULT_ROOT_NODE);
         return docList;
      }

      NodeList objectList = root.getChildNodes();

      for (int i = 0; i < objectList.getLength(); i++) {

         Node node = objectList.item(i);
         if (node instanceof Element) {
            try {
               docList.add(XmlUtils.stringToDocument(XmlUtils.nodeToString(node)));
            } catch (Exception e) {
               // Stops at the first element that fails to convert and returns the documents built
               // so far, without an exception.
               break;
            }
         }

      }

      return docList;
   }


   /**
    * Default options for the lookup methods and the one-argument query: synchronous provider, plus
    * product and UUID targeting from this DAO's component name and provider id.
    */
   private Map<String, Object> createQueryOptions() {
      Map<String, Object> queryOptions = new HashMap<String, Object>();
      queryOptions.put(QueryDispatcherImpl.InternalOption.SYNC_PROVIDER.name(), true);

      // The constructor rejects null or empty values for both, so both targeting options are set
      // here; the checks still keep the rule that a provider id needs a component name.
      if (componentName != null) {
         queryOptions.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_PRODUCT.name(), componentName);

         if (providerId != null) {
            queryOptions.put(QueryDispatcher.QueryOption.TARGET_SPECIFIC_UUID.toString(), providerId);
         }
      } else if (providerId != null) {
         throw new IllegalArgumentException(
               "Component name cannot be null if provider ID is specified");
      }

      return queryOptions;
   }


   /**
    * Example: a type named x.y.virtual_machine gives simpleModelTypeName virtualMachine. Only the
    * first of several key fields is used, an optional key field is unwrapped to its element type,
    * a key type that is not an IdType fails with ClassCastException, and newInstance needs an
    * accessible no-argument constructor.
    */
   private void initVmodlFields(Class<? extends Structure> modelClass) {
      Structure model;

      try {
         model = modelClass.newInstance();
      } catch (Exception e) {
         throw new IllegalArgumentException("Unable to instantiate class: "
               + modelClass.getName(), e);
      }

      if (model instanceof StaticStructure) {
         StructType stype = ((StaticStructure) model)._getType();
         String vmodlTypeName = stype.getName();
         simpleModelTypeName = toMixedCase(vmodlTypeName.substring(
               vmodlTypeName.lastIndexOf('.') + 1));

         List<String> modelKeyFields = stype.getModelKeyFields();
         if (modelKeyFields == null) {
            throw new IllegalArgumentException(stype.getBindingClass()
                  + " is not a model class");
         }

         if (modelKeyFields.size() == 0) {
            throw new IllegalArgumentException(stype.getBindingClass()
                  + " does not have a @ModelKey field defined");
         }

         String idField = modelKeyFields.get(0);
         Type idFieldType = stype.getField(idField);

         if (idFieldType instanceof OptionalType<?>) {
            idFieldType = ((OptionalType<?>) idFieldType).getElementType();
         }

         resourceTypeName = ((IdType) idFieldType).getResourceType();

      } else {
         throw new IllegalArgumentException("Unknown structure type: "
               + modelClass.getName());
      }
   }


   /**
    * Splits on underscores and capitalizes the first letter of each token after the first, leaving
    * the first token and the other letters unchanged: virtual_machine becomes virtualMachine, and
    * a name without underscores is returned as is.
    */
   private String toMixedCase(String canonicalName) {
      String[] tokens = canonicalName.split("_");

      if (tokens.length <= 1) {
         return canonicalName;
      }

      StringBuilder sb = new StringBuilder(tokens[0]);

      for (int i = 1; i < tokens.length; i++) {
         sb.append(Character.toUpperCase(tokens[i].charAt(0)));
         sb.append(tokens[i].substring(1));
      }

      return sb.toString();
   }


   // Doubles apostrophes so the value stays inside a single-quoted XQuery string literal.
   private static String escapeXqueryLiteral(String value) {
      return value == null ? null : value.replace("'", "''");
   }


   private static String getXqueryDeclarations() {
      return new StringBuilder()
            .append("declare namespace qs='urn:vmware:queryservice'; ")
            .append(
                  "declare namespace xlink='http://www.w3.org/1999/xlink'; ")
            .append("declare default element namespace 'urn:vim25'; ").toString();
   }


   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#query(java.lang.
    * String)
    */
   @Override
   public List<Document> query(String xQuery) throws Exception {
      // Delegates with fresh default options, so a caller's query is also limited to this DAO's
      // component and provider, and an empty xQuery is rejected by the delegate.
      return query(xQuery, createQueryOptions());
   }
}
