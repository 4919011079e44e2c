package com.vmware.vcde.ispublishing.provider;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.PublishingCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * Represents the configuration settings needed for publishing using Pull Provider for inventory
 * service.
 */
public class PullProviderComponentSettings {
   /**
    * Product Name - used to uniquely reference the product for use with Inventory Service.
    */
   private final String productName;

   /**
    * Component Identifier - used to uniquely reference the component for use with Inventory
    * Service and authorization.
    */
   private final String componentId;

   /**
    * <code>StructType</code>s to register for the corresponding objectTypes.
    */
   private final Collection<Class<? extends Structure>> registeredBindingClasses;

   /**
    * Binding classes Authorization permission needed when registering with IS.
    */
   private final Collection<Class<? extends Structure>> bindingClassesNeedPermission;

   /**
    * Publishing callback that needs to be implemented by the client.
    */
   private final PublishingCallback publishingCallback;

   /**
    * List of xpaths for the properties that indexed by Inventory Service.
    */
   private List<String> valueIndexConfigurationList;

   /**
    * Maps the canonical name of each registered binding class to the class.
    */
   private Map<String, Class<? extends Structure>> bindingClassMap;

   /**
    * Product name and component id must be non-blank, so whitespace-only values are rejected.
    * Registered classes and the callback must be non-null; a null callback throws
    * NullPointerException rather than IllegalArgumentException. The permission list may be null.
    */
   public PullProviderComponentSettings(String productName,
                                                 String componentId,
                                                 Collection<Class<? extends Structure>> registeredBindingClasses,
                                                 Collection<Class<? extends Structure>> bindingClassesNeedPermission,
                                                 PublishingCallback publishingCallback) {
      if (StringUtils.isBlank(productName)) {
         throw new IllegalArgumentException("productName");
      }
      if (StringUtils.isBlank(componentId)) {
         throw new IllegalArgumentException("componentId");
      }
      if (registeredBindingClasses == null) {
         throw new IllegalArgumentException("registeredStructTypes");
      }
      if (publishingCallback == null) {
         throw new NullPointerException("publishingCallback");
      }
      this.productName = productName;
      this.componentId = componentId;
      // The input is copied into a read-only list that keeps its order and duplicates, so later
      // changes to the caller's collection are not seen here.
      this.registeredBindingClasses =
         Collections.unmodifiableList(new ArrayList<>(registeredBindingClasses));
      this.publishingCallback = publishingCallback;
      // A null permission collection becomes an empty list, so the getter never returns null.
      if (bindingClassesNeedPermission == null) {
         this.bindingClassesNeedPermission = Collections.emptyList();
      } else {
         this.bindingClassesNeedPermission =
            Collections.unmodifiableList(new ArrayList<Class<? extends Structure>>(bindingClassesNeedPermission));
      }

      // This must run after registeredBindingClasses is assigned, because the map is built from
      // it.
      constructInternalMaps();
   }

   /**
    * Get product name that will be used for inventory service registration and indices.
    * @return product name.
    */
   public String getProductName() {
      return productName;
   }

   /**
    * Get component id that will be used for inventory service registration and indices.
    * @return component id.
    */
   public String getComponentId() {
      return componentId;
   }

   /**
    * Get the publishing callback set by clients.
    * @return publishing callback.
    */
   public PublishingCallback getPublishingCallback() {
      return publishingCallback;
   }

   /**
    * Get the list of value-indexed properties for the pull provider.
    * If set, these need to be prefixed with the root type name.
    * @return list of value-indexed properties.
    */
   public List<String> getValueIndexConfigurationList() {
      return valueIndexConfigurationList;
   }

   /**
    * Set the list of value-indexed properties for the pull provider.
    * If set, these need to be prefixed with the root type name.
    * A null or empty list is ignored.
    * @param valueIndexConfigurationList list of value-indexed properties.
    */
   public void setValueIndexConfigurationList(List<String> valueIndexConfigurationList) {
      // A null or empty list is ignored and any list set earlier stays in place, so this call
      // cannot clear the setting.
      if (valueIndexConfigurationList == null || valueIndexConfigurationList.size() == 0) {
         return;
      }
      this.valueIndexConfigurationList =
         Collections.unmodifiableList(new ArrayList<>(valueIndexConfigurationList));
   }

   /**
    * Given the canonical name of a binding class return the corresponding registered Binding
    * Class. If none found, it will return null.
    *
    * @param bindingClass canonical name of the binding class.
    * @return Binding Class.
    */
   public Class<? extends Structure> getBindingClassFromString(String bindingClass) {
      // Looks up the class by canonical name. An unregistered name returns null.
      return bindingClassMap.get(bindingClass);
   }

   /**
    * Get structure types for the pull provider.
    * @return structure types.
    */
   public Collection<Class<? extends Structure>> getRegisteredBindingClasses() {
      return registeredBindingClasses;
   }

   /**
    * Get Binding classes that need Authorization permission when creating provider in IS.
    * @return Binding Classes.
    */
   public Collection<Class<? extends Structure>> getBindingClassesNeedPermission() {
      return bindingClassesNeedPermission;
   }


   @Override
   public int hashCode() {
      int result = 1;
      // Every field except valueIndexConfigurationList is non-null after construction. A null list
      // adds nothing to the hash.
      result = 31 * result + productName.hashCode();
      result = 31 * result + componentId.hashCode();
      result = 31 * result + registeredBindingClasses.hashCode();
      result = 31 * result + bindingClassesNeedPermission.hashCode();
      result = 31 * result + publishingCallback.hashCode();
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

      if (!(obj instanceof PullProviderComponentSettings)) {
         return false;
      }

      PullProviderComponentSettings other = (PullProviderComponentSettings)obj;
      // Collections are compared with List.equals, so the same classes in a different order are
      // not equal. The callback is compared with its own equals.
      if (ObjectUtils.equals(productName, other.getProductName()) &&
          ObjectUtils.equals(componentId, other.getComponentId()) &&
          ObjectUtils.equals(registeredBindingClasses, other.getRegisteredBindingClasses()) &&
          ObjectUtils.equals(bindingClassesNeedPermission, other.getBindingClassesNeedPermission()) &&
          ObjectUtils.equals(publishingCallback, other.getPublishingCallback()) &&
          ObjectUtils.equals(valueIndexConfigurationList,
                             other.getValueIndexConfigurationList())) {
         return true;
      }

      return false;
   }

   @Override
   public String toString() {
      // The callback is left out of the output.
      return String.format("%s { productName:'%s', componentId:'%s', registeredBindingClasses:'%s', "
                           + "bindingClassesNeedPermission: '%s', valueIndexConfigurationList:'%s' }",
                           PullProviderComponentSettings.class.getSimpleName(),
                           productName,
                           componentId,
                           registeredBindingClasses,
                           bindingClassesNeedPermission,
                           valueIndexConfigurationList);
   }

   /**
    * Keys are canonical names. If two registered classes share a name, the later one in iteration
    * order wins.
    */
   private void constructInternalMaps() {
      bindingClassMap = new HashMap<>(registeredBindingClasses.size());
      for (Class<? extends Structure> bindingClass : registeredBindingClasses) {
         bindingClassMap.put(bindingClass.getCanonicalName(), bindingClass);
      }
   }

}
