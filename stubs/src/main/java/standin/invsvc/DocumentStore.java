// Stand-in infrastructure: the documents the inventory-service stand-in holds (one XML element
// per document, published by a provider) and XQuery over them, evaluated with Saxon-HE.
package standin.invsvc;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

final class DocumentStore {

   static final String QS = "urn:vmware:queryservice";

   /** A document: its root element and the provider that published it. */
   static final class Document {
      final String id;
      final String resource;
      final String provider;
      final XdmNode root;

      Document(String id, String resource, String provider, XdmNode root) {
         this.id = id;
         this.resource = resource;
         this.provider = provider;
         this.root = root;
      }
   }

   private final Processor processor = new Processor(false);
   private final Map<String, Document> documents = new LinkedHashMap<>();

   /**
    * Stores (or replaces) a document. Its id is the root element's qs:id attribute, its resource
    * the qs:resource attribute (both in the namespace urn:vmware:queryservice).
    *
    * @throws InvalidArgument when the XML does not parse or has no qs:id
    */
   synchronized Document put(String provider, String xml) {
      XdmNode root;
      try {
         DocumentBuilder builder = processor.newDocumentBuilder();
         XdmNode doc = builder.build(new StreamSource(new StringReader(xml)));
         root = (XdmNode) doc.children().iterator().next();
         if (root.getNodeKind() != XdmNodeKind.ELEMENT) {
            throw new InvalidArgument("document");
         }
      } catch (SaxonApiException | RuntimeException e) {
         throw new InvalidArgument("document");
      }
      String id = root.getAttributeValue(new QName(QS, "id"));
      if (id == null) {
         throw new InvalidArgument("qs:id");
      }
      Document document = new Document(id, root.getAttributeValue(new QName(QS, "resource")),
            provider, root);
      documents.put(id, document);
      return document;
   }

   synchronized List<Document> removeProvider(String provider) {
      List<Document> removed = new ArrayList<>();
      documents.values().removeIf(d -> d.provider.equals(provider) && removed.add(d));
      return removed;
   }

   /**
    * Runs the XQuery with a document node holding the root elements of the given providers'
    * documents as its context item.
    *
    * @return the "resultSet" element holding the result items (atomic values as "item" elements)
    * @throws InvalidArgument when the query does not compile or fails
    */
   String query(String xQuery, Collection<String> providers) {
      List<XdmNode> roots = new ArrayList<>();
      synchronized (this) {
         for (Document document : documents.values()) {
            if (providers.contains(document.provider)) {
               roots.add(document.root);
            }
         }
      }
      try {
         XQueryEvaluator joiner = processor.newXQueryCompiler()
               .compile("declare variable $roots external; document { $roots }").load();
         joiner.setExternalVariable(new QName("roots"), new XdmValue(roots));
         XdmItem context = joiner.evaluateSingle();

         XQueryEvaluator evaluator = processor.newXQueryCompiler().compile(xQuery).load();
         evaluator.setContextItem(context);
         XdmValue result = evaluator.evaluate();

         StringBuilder answer = new StringBuilder("<resultSet>");
         for (XdmItem item : result) {
            if (item instanceof XdmNode) {
               StringWriter text = new StringWriter();
               Serializer serializer = processor.newSerializer(text);
               serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
               serializer.serializeNode((XdmNode) item);
               answer.append(text);
            } else {
               answer.append("<item>").append(escape(item.getStringValue())).append("</item>");
            }
         }
         return answer.append("</resultSet>").toString();
      } catch (SaxonApiException e) {
         InvalidArgument fault = new InvalidArgument("query");
         fault.setMessage(e.getMessage());
         throw fault;
      }
   }

   private static String escape(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
}
