// Stand-in: inventory-service serializer library of the management platform (XML to structure).
package com.vmware.vapi.is;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;

import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads back what Serializer wrote: the fields of the binding class from the child elements. */
public class Deserializer {

   Deserializer() {
   }

   public <T extends Structure> T deserialize(DOMSource source, Class<T> bindingClass) throws Exception {
      Node node = source.getNode();
      return bindingClass.cast(read(node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node,
            bindingClass));
   }

   private Object read(Element element, Class<?> bindingClass) throws Exception {
      Object structure = bindingClass.getDeclaredConstructor().newInstance();
      if (!(structure instanceof StaticStructure)) {
         throw new IllegalArgumentException("Not a static structure: " + bindingClass.getName());
      }
      for (String field : ((StaticStructure) structure)._getType().getFieldNames()) {
         PropertyDescriptor p = Util.property(bindingClass, field);
         Method setter = p.getWriteMethod();
         String name = Util.elementName(field);
         List<Element> children = new ArrayList<>();
         for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName() == null ? n.getNodeName() : n.getLocalName())) {
               children.add((Element) n);
            }
         }
         if (children.isEmpty() || setter == null) {
            continue;
         }
         if (Collection.class.isAssignableFrom(p.getPropertyType())) {
            Class<?> itemClass = (Class<?>) ((ParameterizedType) setter.getGenericParameterTypes()[0])
                  .getActualTypeArguments()[0];
            Collection<Object> items = Set.class.isAssignableFrom(p.getPropertyType()) ? new LinkedHashSet<>()
                  : new ArrayList<>();
            for (Element child : children) {
               items.add(value(child, itemClass));
            }
            setter.invoke(structure, items);
         } else {
            setter.invoke(structure, value(children.get(0), p.getPropertyType()));
         }
      }
      return structure;
   }

   private Object value(Element element, Class<?> type) throws Exception {
      String text = element.getTextContent();
      if (Structure.class.isAssignableFrom(type)) {
         return read(element, type);
      } else if (type == String.class) {
         return text;
      } else if (type == Date.class) {
         return Date.from(ZonedDateTime.parse(text).toInstant());
      } else if (type == Calendar.class) {
         return GregorianCalendar.from(ZonedDateTime.parse(text));
      }
      Class<?> boxed = MethodType.methodType(type).wrap().returnType();
      try {
         return boxed.getMethod("valueOf", String.class).invoke(null, text); // numbers, booleans, enums
      } catch (NoSuchMethodException e) {
         return boxed.getConstructor(String.class).newInstance(text); // e.g. URI
      }
   }
}
