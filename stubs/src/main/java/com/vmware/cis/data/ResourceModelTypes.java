// Stand-in: binding of the data service of the management platform (no registry serves it).
// The project only passes these through; their fields are this stand-in's own minimal query
// language, answered by standin.vapi.DataServer.
package com.vmware.cis.data;

import com.vmware.vapi.bindings.Structure;

import java.util.List;
import java.util.Set;

/** The structures of resource model queries. */
public interface ResourceModelTypes {

   /**
    * Which resources (of any of the models, meeting every constraint) and which of their
    * properties to return; "@modelKey" is the resource's key, "@type" its model. offset and
    * limit page the sorted (by key) result.
    */
   class QuerySpec implements Structure {
      private Set<String> resourceModels;
      private List<String> properties;
      private List<Constraint> filter;
      private Long offset;
      private Long limit;

      public Set<String> getResourceModels() {
         return resourceModels;
      }

      public void setResourceModels(Set<String> resourceModels) {
         this.resourceModels = resourceModels;
      }

      public List<String> getProperties() {
         return properties;
      }

      public void setProperties(List<String> properties) {
         this.properties = properties;
      }

      public List<Constraint> getFilter() {
         return filter;
      }

      public void setFilter(List<Constraint> filter) {
         this.filter = filter;
      }

      public Long getOffset() {
         return offset;
      }

      public void setOffset(Long offset) {
         this.offset = offset;
      }

      public Long getLimit() {
         return limit;
      }

      public void setLimit(Long limit) {
         this.limit = limit;
      }
   }

   /** A property that must have the value (equal) or must not (notEqual set to true). */
   class Constraint implements Structure {
      private String property;
      private String value;
      private Boolean notEqual;

      public String getProperty() {
         return property;
      }

      public void setProperty(String property) {
         this.property = property;
      }

      public String getValue() {
         return value;
      }

      public void setValue(String value) {
         this.value = value;
      }

      public Boolean getNotEqual() {
         return notEqual;
      }

      public void setNotEqual(Boolean notEqual) {
         this.notEqual = notEqual;
      }
   }

   /** The answer: the asked properties, one item per resource, and the count before paging. */
   class ResultSet implements Structure {
      private List<String> properties;
      private List<ResourceItem> items;
      private Long totalCount;

      public List<String> getProperties() {
         return properties;
      }

      public void setProperties(List<String> properties) {
         this.properties = properties;
      }

      public List<ResourceItem> getItems() {
         return items;
      }

      public void setItems(List<ResourceItem> items) {
         this.items = items;
      }

      public Long getTotalCount() {
         return totalCount;
      }

      public void setTotalCount(Long totalCount) {
         this.totalCount = totalCount;
      }
   }

   /** One resource: its key and its values of the asked properties, in their order. */
   class ResourceItem implements Structure {
      private String key;
      private List<String> propertyValues;

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public List<String> getPropertyValues() {
         return propertyValues;
      }

      public void setPropertyValues(List<String> propertyValues) {
         this.propertyValues = propertyValues;
      }
   }
}
