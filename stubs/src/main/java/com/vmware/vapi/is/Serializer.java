// Stand-in: inventory-service serializer library of the management platform (structure to XML).
package com.vmware.vapi.is;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.IdType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a static structure as one element named after its type (com.x.item_model: itemModel) with
 * a child element per set field (a list gives one per item, a structure nests). A model gets the
 * attributes qs:id and qs:resource from its first key field, and qs:version when the document
 * config gives one.
 */
public class Serializer {
   private final MoRefAttributeGenerator moRefs;

   Serializer(MoRefAttributeGenerator moRefs) {
      this.moRefs = moRefs;
   }

   /** @param config the version and namespace, or null for no version in urn:vim25 */
   public void serialize(Structure structure, XmlOutputHandler output, DocumentConfig config) throws Exception {
      if (!(structure instanceof StaticStructure)) {
         throw new IllegalArgumentException("Not a static structure: " + structure.getClass().getName());
      }
      StructType type = ((StaticStructure) structure)._getType();
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      String ns = config == null ? "urn:vim25" : config.getNamespace();
      Element root = doc.createElementNS(ns, Util.elementName(type.getName()));
      doc.appendChild(root);
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:qs", Util.QS);
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xlink", Util.XLINK);
      List<String> keys = type.getModelKeyFields();
      if (keys != null && !keys.isEmpty()) {
         Object key = Util.property(structure.getClass(), keys.get(0)).getReadMethod().invoke(structure);
         IdType idType = idType(type.getField(keys.get(0)));
         if (key != null && idType != null) {
            root.setAttributeNS(Util.QS, "qs:id",
                  Util.generateDocumentId(key.toString(), idType.getResourceType(), type.getName()));
            root.setAttributeNS(Util.QS, "qs:resource", Util.resourceId(key.toString(), idType.getResourceType()));
         }
      }
      if (config != null) {
         root.setAttributeNS(Util.QS, "qs:version", Long.toString(config.getVersion()));
      }
      writeFields((StaticStructure) structure, root);
      output.write(doc);
   }

   private void writeFields(StaticStructure structure, Element parent) throws Exception {
      StructType type = structure._getType();
      for (String field : type.getFieldNames()) {
         Object value = Util.property(structure.getClass(), field).getReadMethod().invoke(structure);
         for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
            if (item == null) {
               continue;
            }
            Element e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), Util.elementName(field));
            parent.appendChild(e);
            if (item instanceof StaticStructure) {
               writeFields((StaticStructure) item, e);
               continue;
            }
            e.setTextContent(item instanceof Date ? ((Date) item).toInstant().toString()
                  : item instanceof Calendar ? ((Calendar) item).toInstant().toString()
                  : item instanceof Enum ? ((Enum<?>) item).name() : item.toString());
            IdType idType = idType(type.getField(field));
            if (idType != null && moRefs != null) {
               moRefs.addAttributes(e, idType, e.getTextContent());
            }
         }
      }
   }

   private static IdType idType(Type type) {
      Type t = type instanceof OptionalType ? ((OptionalType<?>) type).getElementType() : type;
      return t instanceof IdType ? (IdType) t : null;
   }
}
