/*
 * Holds two mutable hash sets of entity references, one for created or modified entities and one
 * for deleted ones. The getters return the live sets, so callers fill them directly.
 */
package com.vmware.vcde.ispublishing.impl;

import com.vmware.vcde.ispublishing.ChangedObjects;
import com.vmware.vcde.ispublishing.VmodlEntityRef;

import java.util.HashSet;
import java.util.Set;

/**
 * Internal implementation of ChangedObjects, holding the created/modified and deleted entity references.
 */
public class ChangedObjectsImpl implements ChangedObjects {

   private Set<VmodlEntityRef> createdVmodlEntityRefs = new HashSet<>();
   private Set<VmodlEntityRef> deletedVmodlEntityRefs = new HashSet<>();

   @Override
   public Set<VmodlEntityRef> getCreatedAndModifiedVmodlEntityRefs() {
      return createdVmodlEntityRefs;
   }

   @Override
   public Set<VmodlEntityRef> getDeletedVmodlEntityRefs() {
      return deletedVmodlEntityRefs;
   }
}
