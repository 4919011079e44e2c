package com.vmware.vcde.ispublishing.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * Represents the configuration settings needed for publishing using Inventory Service push
 * providers.
 */
public class PushProviderSettings {
   /**
    * Unique name of the provider for use with Inventory Service.
    */
   private final String name;

   /**
    * Component Identifier - used to uniquely reference the component for use with Inventory
    * Service and authorization.
    */
   private final String id;

   /**
    * Authorization Property used to determine how Inventory Service enforces Access Controls.
    */
   private String ownerProperty = "";

   /**
    * List of xpaths for the properties that indexed by Inventory Service.
    */
   private List<String> valueIndexConfigurationList;

   /**
    * Only null and "" are rejected here. Unlike the pull settings, whitespace-only values are
    * accepted.
    */
   public PushProviderSettings(String name, String id) {
      if (StringUtils.isEmpty(name)) {
         throw new IllegalArgumentException("name");
      }
      if (StringUtils.isEmpty(id)) {
         throw new IllegalArgumentException("id");
      }
      this.name = name;
      this.id = id;
   }

   /**
    * Get the name of this provider.
    * @return name
    */
   public String getName() {
      return name;
   }

   /**
    * Get the id of this provider.
    * @return id
    */
   public String getId() {
      return id;
   }

   /**
    * Returns the Authorization Property used to determine how Inventory Service enforces
    * Access Controls.
    * @return Authorization Property
    */
   public String getOwnerProperty() {
      return ownerProperty;
   }

   /**
    * Sets the Authorization Property used to determine how Inventory Service enforces
    * Access Controls.  This defaults to empty string.
    * @param ownerProperty
    */
   public void setOwnerProperty(String ownerProperty) {
      // Null is accepted. equals handles it through ObjectUtils.equals, and hashCode skips it.
      this.ownerProperty = ownerProperty;
   }

   /**
    * Get the list of value-indexed properties for the push provider.
    * If set, these need to be prefixed with the root type name.
    * @return list of value-indexed properties.
    */
   public List<String> getValueIndexConfigurationList() {
      return valueIndexConfigurationList;
   }

   /**
    * Set the list of value-indexed properties for the push provider.
    * If set, these need to be prefixed with the root type name.
    * @param valueIndexConfigurationList list of value-indexed properties.
    */
   public void setValueIndexConfigurationList(List<String> valueIndexConfigurationList) {
      // A null or empty list is ignored and any list set earlier stays in place.
      if (valueIndexConfigurationList == null || valueIndexConfigurationList.size() == 0) {
         return;
      }
      this.valueIndexConfigurationList =
         Collections.unmodifiableList(new ArrayList<>(valueIndexConfigurationList));
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + name.hashCode();
      result = 31 * result + id.hashCode();
      // An empty or null owner adds nothing, so "" and null hash alike. equals still tells them
      // apart, which the hashCode contract allows.
      if (!StringUtils.isEmpty(ownerProperty)) {
         result = 31 * result + ownerProperty.hashCode();
      }
      if (valueIndexConfigurationList != null) {
         result = 31 * result + valueIndexConfigurationList.hashCode();
      }
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (!(obj instanceof PushProviderSettings)) {
         return false;
      }

      PushProviderSettings other = (PushProviderSettings)obj;
      if (ObjectUtils.equals(name, other.getName()) &&
          ObjectUtils.equals(id, other.getId()) &&
          ObjectUtils.equals(ownerProperty, other.getOwnerProperty()) &&
          ObjectUtils.equals(valueIndexConfigurationList,
                             other.getValueIndexConfigurationList())) {
         return true;
      }

      return false;
   }
}
