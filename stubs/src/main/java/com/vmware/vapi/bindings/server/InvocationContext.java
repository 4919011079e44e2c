// Stand-in: vAPI bindings class of the management platform (no registry serves it).
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.core.ExecutionContext;

/** What a service implementation gets with each call: the call's execution context. */
public class InvocationContext {
   private final ExecutionContext executionContext;

   public InvocationContext(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public ExecutionContext getExecutionContext() {
      return executionContext;
   }
}
