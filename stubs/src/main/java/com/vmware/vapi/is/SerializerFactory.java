// Stand-in: inventory-service serializer library of the management platform (factory of its parts).
package com.vmware.vapi.is;

import java.io.OutputStream;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

public class SerializerFactory {

   /** @param moRefs marks id fields as references (xlink:href), or null for plain values */
   public Serializer createSerializer(MoRefAttributeGenerator moRefs) {
      return new Serializer(moRefs);
   }

   public Deserializer createDeserializer() {
      return new Deserializer();
   }

   public XmlOutputHandler createXmlOutputHandler(OutputStream out) {
      return new XmlOutputHandler(out);
   }

   /** @param namespace the document's element namespace, or null for urn:vim25 */
   public DocumentConfig createDocumentConfig(long version, String namespace) {
      return new DocumentConfig(version, namespace);
   }

   public DOMSource createXmlInputSource(Document document) {
      return new DOMSource(document);
   }
}
