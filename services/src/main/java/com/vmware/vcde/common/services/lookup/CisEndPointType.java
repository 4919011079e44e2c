package com.vmware.vcde.common.services.lookup;

import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration;

/**
 * Endpoint type constants used for querying registered endpoints. The
 * {@link ServiceRegistration.EndpointType} encapsulates the protocol and the type of service.
 */

public enum CisEndPointType {
   // localProtocol defines the local protocol e.g. schema to be used by the client.

   /**
    * the endpoint type for Cis Authz server
    */
   AUTHZ(ServiceEndpoint.EndpointProtocol.vmomi.name(), "com.vmware.cis.authorization.server"),

   /**
    * This endpoint type represents the registered endpoint for data service
    */
   DATA_SERVICE(ServiceEndpoint.EndpointProtocol.http.name(), "com.vmware.cis.ds.https"),
   /**
    * scoped query over global INV of VC
    */
   IS(ServiceEndpoint.EndpointProtocol.http.name(), "com.vmware.cis.inventory"),

   /**
    * scoped query over global INV of VC, Access via vapi
    */
   IS_VAPI(ServiceEndpoint.EndpointProtocol.http.name(), "com.vmware.cis.inventory.vapi"),

   /**
    * Key-value service
    */
   KEYVALUE(ServiceEndpoint.EndpointProtocol.http.name(), "com.vmware.cis.kv.client"),

   /**
    * Licensing service
    */
   LICENSING(ServiceEndpoint.EndpointProtocol.vmomi.name(), "com.vmware.cis.cs.license.sdk"),

   /**
    * single sign-on API
    */
   SSO(ServiceEndpoint.EndpointProtocol.wsTrust.name(), "com.vmware.cis.cs.identity.sso"),

   /**
    * Used to modify configuration and policies, manage users and global permissions.
    */
   SSO_ADMIN(ServiceEndpoint.EndpointProtocol.vmomi.name(), "com.vmware.cis.cs.identity.admin"),
   /**
    * Tagging service
    */
   TAGGING(ServiceEndpoint.EndpointProtocol.vmomi.name(), "com.vmware.cis.tagging.server"),
   /**
    * VMWare VIM endpointType to access VcService.
    */
   VCENTER(ServiceEndpoint.EndpointProtocol.vmomi.name(), "com.vmware.vim"),

   /**
    * VDCS service
    */
   VDCS(ServiceEndpoint.EndpointProtocol.http.name(), "com.vmware.cis.vdcs.vapi.https"),

   /**
    * the endpoint type for Central Services VAPI; use localProtocol only
    * when multiple protocols are supported
    */
   CS_VAPI("vapi.json.https", "vapi.json.http", "com.vmware.vapi.endpoint"),

   /**
    * VMWare Storage Policy Based Management service
    */
   SPBM("https", "com.vmware.vim.pbm"),

   /**
    * VSM service
    */
   VSM(ServiceEndpoint.EndpointProtocol.vmomi.name(), "com.vmware.cis.cs.vsm.sdk"),

   /**
    * Content library service of VC
    */
   CLS("vapi.json.https", "com.vmware.cis.cls.vapi.https"),

   /**
    * HVC service of VC
    */
   HVC("vapi.json.https", "com.vmware.vcenter.hvc.vapi"),

   /**
    * The semicolon stands on its own line so constants can be added or reordered without touching
    * the trailing comma.
    */
   ;

   /** The endpoint type. */
   private final ServiceRegistration.EndpointType endPointType;

   /**
    * Protocol to be used by the client when using the endpoint URL.
    */
   private final String localProtocol;

   /**
    * Instantiates a new cis end point type.
    *
    * @param protocol
    *           the protocol
    * @param type
    *           the type
    */
   CisEndPointType(String protocol, String type) {
      // The one protocol string is used both to filter registered endpoints and for clients. For
      // example, SPBM gives "https" to both.
      this.endPointType = new ServiceRegistration.EndpointType(protocol, type);
      this.localProtocol = protocol;
   }
   
   /**
    * CisEndPointType
    * 
    * @param protocol Is the protocol to return when looking up an EndPoint - the protocol is not constrained as in ServiceEndpoint
    * @param endPointProtocol only used if the service endpoint supports selecting the protocol
    * @param type
    */
   CisEndPointType(String protocol, String endPointProtocol, String type) {
      // The first argument filters registered endpoints, and the second is only what clients use.
      // For CS_VAPI the lookup matches "vapi.json.https", but getLocalProtocol returns
      // "vapi.json.http".
      this.endPointType = new ServiceRegistration.EndpointType(protocol, type);
      this.localProtocol = endPointProtocol;
   }

   /**
    * Gets the end point type.
    *
    * @return the end point type
    */
   public ServiceRegistration.EndpointType getEndPointType() {
      return this.endPointType;
   }

   /**
    * Resolved for clients i.e. protocol to be used by the client when using the ServiceEndpoint.url type.
    */
	public String getLocalProtocol() {
		// Differs from the protocol inside getEndPointType only for constants built with three
		// arguments.
		return this.localProtocol;
	}
	
   /**
    * Derived from the {@link ServiceRegistration.EndpointType}
    */
	public final String getType() {
		// The same string as the last constructor argument, e.g. "com.vmware.cis.cls.vapi.https"
		// for CLS. GlobalLookupManager passes it to pick the CLS endpoint.
		return endPointType.getType();
	}
}
