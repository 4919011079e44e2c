// Stand-in: vAPI runtime type of the management platform (no registry serves it).
package com.vmware.vapi.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** What a vAPI interface offers: its operations, in their order. */
public final class InterfaceDefinition {
   private final Set<MethodIdentifier> methodIdentifiers;

   public InterfaceDefinition(Set<MethodIdentifier> methodIdentifiers) {
      this.methodIdentifiers = Collections.unmodifiableSet(new LinkedHashSet<>(methodIdentifiers));
   }

   public Set<MethodIdentifier> getMethodIdentifiers() {
      return methodIdentifiers;
   }
}
