package com.vmware.vcde.ispublishing;

import java.util.Set;

/**
 * <p>
 * Class representing create, modify and deleted entities.
 * </p>
 */
public interface ChangedObjects {
   /**
    * Gets the changed entities as a set
    *
    * @return a set of VmodlEntities to be added or changed.
    */
   Set<VmodlEntityRef> getCreatedAndModifiedVmodlEntityRefs();

   /**
    * Gets the deleted entities as a set
    *
    * @return a set of VmodlEntities to be deleted.
    */
   Set<VmodlEntityRef> getDeletedVmodlEntityRefs();

}
