// Stand-in: vAPI runtime type of the management platform (no registry serves it).
package com.vmware.vapi.core;

import java.util.Objects;

/** Names an operation of a vAPI interface. */
public final class MethodIdentifier {
   private final InterfaceIdentifier interfaceIdentifier;
   private final String name;

   public MethodIdentifier(InterfaceIdentifier interfaceIdentifier, String name) {
      this.interfaceIdentifier = Objects.requireNonNull(interfaceIdentifier, "interfaceIdentifier");
      this.name = Objects.requireNonNull(name, "name");
   }

   /** @return the operation's name, e.g. create */
   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof MethodIdentifier && interfaceIdentifier.equals(((MethodIdentifier) o).interfaceIdentifier)
            && name.equals(((MethodIdentifier) o).name);
   }

   @Override
   public int hashCode() {
      return Objects.hash(interfaceIdentifier, name);
   }

   @Override
   public String toString() {
      return interfaceIdentifier + "." + name;
   }
}
