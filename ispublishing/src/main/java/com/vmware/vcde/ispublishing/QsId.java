/*
 * Derives two strings for a vAPI model resource: a qualified resource id and a document id, both
 * built around the resource type declared on the model's first key field. One constructor takes a
 * binding class and instantiates it to reach its StructType; the other takes the StructType
 * directly, and both then apply the same rules. A resource id that already starts with "urn:vapi"
 * or "urn:vmomi" is kept as the qualified id, and any other id is qualified through
 * Util.generateResourceId. The document id is always generated from the raw resource id, and
 * toString returns it.
 */
package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.IdType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.is.Util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Helper class for constructing a document ID.
 * If the resource id for a type is not qualified with a vAPI resource type, then it is
 * qualified using the following rule:
 *
 * qualifiedResourceId/resourceType = modelKeyName
 * </p>
 */
public class QsId {

   public static final String QS_VMOMI = "vmomi";

   /**
    * Returned by getQsResourceId.
    */
   private final String qsResourceId;
   /**
    * Returned by toString.
    */
   private final String qsId;

   /**
    * Constructor
    * @param clazz binding class
    * @param resourceId id of the resource
    */
   public QsId(Class<? extends Structure> clazz, String resourceId) {
      if (clazz == null) {
         throw new NullPointerException("clazz");
      }
      // isEmpty rejects null and "", but a whitespace-only id passes.
      if (StringUtils.isEmpty(resourceId)) {
         throw new IllegalArgumentException(
                  "'resourceId' cannot be null nor empty");
      }
      // get model class
      Structure object;
      try {
         // Needs an accessible no-argument constructor; any failure, including one thrown by the
         // constructor, is rethrown as IllegalArgumentException.
         object = clazz.newInstance();
      } catch (Exception e) {
         throw new IllegalArgumentException("Unable to instantiate class: "
                  + clazz.getCanonicalName(), e);
      }
      // Only StaticStructure exposes _getType(); any other Structure implementation is rejected
      // below.
      if (object instanceof StaticStructure) {
         StructType modelType = ((StaticStructure) object)._getType();
         // Runs before the prefix checks, so even an already-qualified id requires a class with a
         // usable model key.
         String resourceTypeName = getResourceTypeName(modelType);
         // Matching is a case-sensitive prefix test: "urn:vapi:..." is kept unchanged, while
         // "URN:vapi:..." would be qualified again.
         if (isQsResourceId(resourceId)) {
            this.qsResourceId = resourceId;
         } else if (isQsVmomiId(resourceId)) {
            this.qsResourceId = resourceId;
         } else {
            this.qsResourceId = Util.generateResourceId(resourceId,
                     resourceTypeName, null);
         }
         // Uses the caller's resourceId rather than qsResourceId, together with the model type
         // name.
         this.qsId = Util.generateDocumentId(resourceId, resourceTypeName,
                  modelType.getName());
      } else {
         throw new IllegalArgumentException("Unknown structure type: "
                  + clazz.getCanonicalName());
      }
   }

   /**
    * Same rules as the class-based constructor, without instantiating a binding object.
    */
   public QsId(StructType modelType, String resourceId) {
      if (modelType == null) {
         throw new NullPointerException("modelType");
      }
      if (StringUtils.isEmpty(resourceId)) {
         throw new IllegalArgumentException(
                  "'resourceId' cannot be null nor empty");
      }
      String resourceTypeName = getResourceTypeName(modelType);
      if (isQsResourceId(resourceId)) {
         this.qsResourceId = resourceId;
      } else if (isQsVmomiId(resourceId)) {
         this.qsResourceId = resourceId;
      } else {
         this.qsResourceId = Util.generateResourceId(resourceId,
                  resourceTypeName, null);
      }
      this.qsId = Util.generateDocumentId(resourceId, resourceTypeName,
               modelType.getName());
   }

   /**
    * Gets the qualified resourceId
    * @return qualified resourceId
    */
   public String getQsResourceId() {
      return qsResourceId;
   }

   /**
    * override to return the qualified id
    */
   @Override
   public String toString() {
      return qsId;
   }

   /**
    * Returns true if the resourceId is fully qualified with resource type
    *
    * @param resourceId
    * @return true if resourceId is fully qualified with resource type
    */
   private static boolean isQsResourceId(String resourceId) {
      // indexOf(...) == 0 behaves like startsWith; "x:urn:vapi" returns false.
      if (resourceId.indexOf("urn:vapi") == 0) {
         return true;
      }
      return false;
   }

   public static boolean isQsVmomiId(String resourceId) {
      // No delimiter follows the prefix, so "urn:vmomiX" also matches.
      if (resourceId.indexOf("urn:vmomi") == 0) {
         return true;
      }
      return false;
   }

   private static String getResourceTypeName(StructType modelType) {
      List<String> modelKeyFields = modelType.getModelKeyFields();
      // A null key list marks a non-model type, and an empty list marks a model without a key;
      // both fail.
      if (modelKeyFields == null) {
         throw new IllegalArgumentException(modelType.getBindingClass()
                  + " is not a model class");
      }

      if (modelKeyFields.size() == 0) {
         throw new IllegalArgumentException(modelType.getBindingClass()
                  + " does not have a @ModelKey field defined");
      }

      // Only the first key field is consulted; any further key fields are ignored.
      String idField = modelKeyFields.get(0);
      Type elementType = modelType.getField(idField);

      // Unwraps a single Optional layer, so a field declared as optional ID of type X still yields
      // X; a nested Optional is not unwrapped further.
      if (!(elementType instanceof IdType)) {
         if (elementType instanceof OptionalType) {
            elementType = ((OptionalType) elementType).getElementType();
         }
      }

      if (elementType instanceof IdType) {
         IdType idType = (IdType) elementType;
         // The resource type comes from the ID type declared on that key field.
         return idType.getResourceType();
      } else {
         throw new IllegalArgumentException(modelType.getBindingClass()
                  + " does not have supported ID type");
      }
   }

}
