// Stand-in: vAPI runtime type of the management platform (no registry serves it).
package com.vmware.vapi.core;

import java.util.Objects;

/** Names a vAPI interface (service), e.g. com.vmware.cis.session. */
public final class InterfaceIdentifier {
   private final String name;

   public InterfaceIdentifier(String name) {
      this.name = Objects.requireNonNull(name, "name");
   }

   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof InterfaceIdentifier && name.equals(((InterfaceIdentifier) o).name);
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}
