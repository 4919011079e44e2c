// Stand-in: the lookup service's registration interface and its data objects (service type,
// endpoint type, endpoint, attribute, registration info, query filter).
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

import java.net.URI;
import java.util.Arrays;
import java.util.Objects;

/** The lookup service's registry of services, reached through a stub (see LookupUtil). */
public interface ServiceRegistration {

   /**
    * @return the registrations that match every criterion the filter sets (service type, node);
    *         an empty array when none matches
    */
   Info[] list(Filter filter) throws InvalidArgument, SecurityError;

   /** Kind of a service: the product and the type within it. */
   final class ServiceType {
      private final String product;
      private final String type;

      public ServiceType(String product, String type) {
         this.product = product;
         this.type = type;
      }

      public String getProduct() {
         return product;
      }

      public String getType() {
         return type;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof ServiceType && Objects.equals(product, ((ServiceType) o).product)
               && Objects.equals(type, ((ServiceType) o).type);
      }

      @Override
      public int hashCode() {
         return Objects.hash(product, type);
      }

      @Override
      public String toString() {
         return product + ":" + type;
      }
   }

   /** Kind of an endpoint: the protocol spoken there and the endpoint type. */
   final class EndpointType {
      private final String protocol;
      private final String type;

      public EndpointType(String protocol, String type) {
         this.protocol = protocol;
         this.type = type;
      }

      public String getProtocol() {
         return protocol;
      }

      public String getType() {
         return type;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof EndpointType && Objects.equals(protocol, ((EndpointType) o).protocol)
               && Objects.equals(type, ((EndpointType) o).type);
      }

      @Override
      public int hashCode() {
         return Objects.hash(protocol, type);
      }

      @Override
      public String toString() {
         return protocol + ":" + type;
      }
   }

   /** One endpoint of a registered service: URL, endpoint type and the certificates to trust there. */
   class Endpoint {
      private URI url;
      private EndpointType endpointType;
      private String[] sslTrust;

      public URI getUrl() {
         return url;
      }

      public void setUrl(URI url) {
         this.url = url;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }

      /** @return the trusted certificates of the endpoint, each Base64 of its DER encoding */
      public String[] getSslTrust() {
         return sslTrust;
      }

      public void setSslTrust(String[] sslTrust) {
         this.sslTrust = sslTrust;
      }

      @Override
      public String toString() {
         return "Endpoint[" + endpointType + " " + url + "]";
      }
   }

   /** A key/value attribute of a registration. */
   class Attribute {
      private String key;
      private String value;

      public Attribute(String key, String value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      public String getValue() {
         return value;
      }

      @Override
      public String toString() {
         return key + "=" + value;
      }
   }

   /** One registration as the lookup service lists it. */
   class Info {
      private String serviceId;
      private String nodeId;
      private String ownerId;
      private ServiceType serviceType;
      private String serviceNameDefault;
      private Attribute[] serviceAttributes = new Attribute[0];
      private Endpoint[] serviceEndpoints = new Endpoint[0];

      public String getServiceId() {
         return serviceId;
      }

      public void setServiceId(String serviceId) {
         this.serviceId = serviceId;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public String getOwnerId() {
         return ownerId;
      }

      public void setOwnerId(String ownerId) {
         this.ownerId = ownerId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public String getServiceNameDefault() {
         return serviceNameDefault;
      }

      public void setServiceNameDefault(String serviceNameDefault) {
         this.serviceNameDefault = serviceNameDefault;
      }

      public Attribute[] getServiceAttributes() {
         return serviceAttributes;
      }

      public void setServiceAttributes(Attribute[] serviceAttributes) {
         this.serviceAttributes = serviceAttributes;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }

      public void setServiceEndpoints(Endpoint[] serviceEndpoints) {
         this.serviceEndpoints = serviceEndpoints;
      }

      @Override
      public String toString() {
         return "Info[id=" + serviceId + ", type=" + serviceType + ", node=" + nodeId + ", owner="
               + ownerId + ", name=" + serviceNameDefault + ", attributes="
               + Arrays.toString(serviceAttributes) + ", endpoints=" + Arrays.toString(serviceEndpoints)
               + "]";
      }
   }

   /** Criteria of a list() query; an unset criterion matches every registration. */
   class Filter {
      private ServiceType serviceType;
      private String nodeId;

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      @Override
      public String toString() {
         return "Filter[type=" + serviceType + ", node=" + nodeId + "]";
      }
   }
}
