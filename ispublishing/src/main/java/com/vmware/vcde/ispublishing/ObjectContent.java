package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;

/**
 * <p>
 * This class is representing the information stored in a Quickspecs document.
 * It has two compartments: the STRUCTURE, i.e. the metadata which customer is
 * using to describe entities, and the VERSION, which is an optional number that
 * is used for concurrency control.
 * </p>
 */
public class ObjectContent {

   /**
    * Sentinel for "no version". The two-argument constructor rejects negatives, so -1 can only
    * come from the one-argument constructor.
    */
   private static final long UNSPECIFIED_VERSION = -1;

   private final Structure structure;
   private final long version;

   /**
    * Creates an instance of the class.
    *
    * @param structure
    *           to be stored
    * @param version
    *           of the object. Must not be negative.
    */
   public ObjectContent(Structure structure, long version) {
      if (structure == null) {
         throw new RuntimeException("structure");
      }
      // Only negatives are rejected here, so 0 passes and counts as a specified version.
      if (version < 0) {
         throw new IllegalArgumentException(
                  "Version must be a positive, non-zero value");
      }

      this.structure = structure;
      this.version = version;
   }

   /**
    * Creates an instance of the class.
    *
    * @param structure
    *           to be stored
    */
   public ObjectContent(Structure structure) {
      if (structure == null) {
         throw new RuntimeException("structure");
      }
      this.structure = structure;
      this.version = UNSPECIFIED_VERSION;
   }

   /**
    * Returns if version is specified.
    *
    * @return true/false
    */
   public boolean isVersionSpecified() {
      // True for every value from the two-argument constructor, including 0.
      return (version != UNSPECIFIED_VERSION);
   }

   /**
    * Returns the structure.
    *
    * @return structure.
    */
   public Structure getStructure() {
      return structure;
   }

   /**
    * Returns the version.
    *
    * @return version
    */
   public long getVersion() {
      return version;
   }

   @Override
   public String toString() {
      return String.format("%s: { structure: %s, version: %d }",
               this.getClass().getSimpleName(), structure, version);
   }

}
