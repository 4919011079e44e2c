// Stand-in: inventory-service serializer library of the management platform (references).
package com.vmware.vapi.is;

import com.vmware.vapi.bindings.type.IdType;

import org.w3c.dom.Element;

/** Marks an id field as a reference: xlink:href holds the resource id of the object it names. */
public class MoRefAttributeGenerator {

   void addAttributes(Element element, IdType type, String id) {
      element.setAttributeNS(Util.XLINK, "xlink:href", Util.resourceId(id, type.getResourceType()));
   }
}
