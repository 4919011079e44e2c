package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.security.PrincipalId;

/**
 * Utility to assign the default authorizations on the QS resources
 */
public interface AuthorizationPublishingUtil {
   /**
    * Sets the default authorization policy on the resource, which allows the
    * {@code DEFAULT_RESOURCE_VIEW_ROLES} to view it.
    *
    * <pre>
    * The authorization policy that have to be created is:
    * {
    *   "class": "com.vmware.vcde.security.VmodlAuthorizationPolicy",
    *   "resourceId": "urn:{@code PublishingFramework#getProductName()}:{@code structType#getTypeIdForSer()}:{@code vmodlId}"
    *   "authorizedPrincipals": {"": ["DEFAULT_RESOURCE_VIEW_ROLES"]}
    * }
    * </pre>
    *
    * @param bindingClass
    *           of the resource
    * @param componentId
    *           the pull provider component of the resource
    * @param vmodlId
    */
   void setDefaultAuthorization(Class<? extends Structure> bindingClass,
            String componentId, String vmodlId);

   /**
    * Sets the default authorization policy on the resource for the specified
    * user principal
    * <pre>
    * {
    *   "class": "com.vmware.vcde.security.VmodlAuthorizationPolicy",
    *   "resourceId": "urn:{@code PublishingFramework#getProductName()}:{@code structType#getTypeIdForSer()}:{@code resourceType}:{@code resourceId}"
    *   "authorizationMap": {"{@code principalId}": ["DEFAULT_RESOURCE_VIEW_ROLES"]}
    * }
    * </pre>
    *
    * @param bindingClass
    *           of the resource
    * @param componentId
    *           the pull provider component of the resource
    * @param resourceId
    * @param principalId
    */
   void setDefaultAuthorization(Class<? extends Structure> bindingClass,
            String componentId, String resourceId, PrincipalId principalId);

   /**
    * Sets the default authorization policy on the resource for the specified
    * user principal
    * <pre>
    * {
    *   "class": "com.vmware.vcde.security.VmodlAuthorizationPolicy",
    *   "resourceId": "urn:{@code pullProviderId}:{@code structType#getTypeIdForSer()}:{@code vmodlId}"
    *   "authorizationMap": {"{@code principalId}": ["DEFAULT_RESOURCE_VIEW_ROLES"]}
    * }
    * </pre>
    *
    * @param bindingClass
    *           of the resource
    * @param resourceId
    *           used for ID generation
    * @param principalId
    */
   void setDefaultAuthorization(Class<? extends Structure> bindingClass,
            String resourceId, PrincipalId principalId);

   /**
    * Removes the authorization policy for the specified resource.
    *
    * @param bindingClass
    *           of the resource
    * @param componentId
    *           the pull provider component of the resource
    * @param resourceId
    */
   void removeAuthorization(Class<? extends Structure> bindingClass,
            String componentId, String resourceId);

}
