// Stand-in: vAPI bindings type model of the management platform (no registry serves it).
package com.vmware.vapi.bindings.type;

/** A value of the element type that may be unset. */
public class OptionalType<T extends Type> implements Type {
   private final T elementType;

   public OptionalType(T elementType) {
      this.elementType = elementType;
   }

   public T getElementType() {
      return elementType;
   }
}
