package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;

import java.util.Map;

/**
 * <p>
 * These are the calls that all customers have to implement to be a source of
 * data in the publishing pipeline.
 * </p>
 */
public interface PublishingCallback {

   /**
    * Returns all VMODL entity references to referenced by the specified binding
    * class.
    *
    * @param pageSize
    *           number of VMODL entity references that can be returned per
    *           single result. Caller should return value exactly equal to this
    *           parameter if possible. Value {@code 0} is invalid.
    * @return iterating collection of VMODL entity references. Iterator at the
    *         0-position initially returns the first page, and so on.
    */
   public ObjectRefResultSet getAllObjectRefs(
            Class<? extends Structure> bindingClass, int pageSize);

   /**
    * <p>
    * Return the structure representation of the requested object.
    * </p>
    * Returned number must be strictly positive if populated.
    *
    * @return - ObjectData that is the object strucutre of the requested element.
    */
    ObjectContent getObjectContent(VmodlEntityRef vmodlEntityRef,
            byte[] opaqueData);

   /**
    * <p>
    * Reconciliation call. Caller must be able to handle the created, modified
    * and deleted object states.
    * </p>
    * @param vmodlEntityRefMap - map of VMODL entity references and custom data inserted
    *    during repository publishing.
    * @return - Changed objects.
    */
   public ChangedObjects getObjectStatus(
            Map<VmodlEntityRef, byte[]> vmodlEntityRefMap);

}
