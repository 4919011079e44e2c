// Stand-in: vAPI runtime class of the management platform (no registry serves it).
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** An ApiProvider that passes every call on to the provider it decorates. */
public abstract class DecoratorApiProvider implements ApiProvider {
   protected final ApiProvider decoratedProvider;

   protected DecoratorApiProvider(ApiProvider decoratedProvider) {
      if (decoratedProvider == null) {
         throw new IllegalArgumentException("decoratedProvider");
      }
      this.decoratedProvider = decoratedProvider;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
         AsyncHandle<MethodResult> asyncHandle) {
      decoratedProvider.invoke(serviceId, operationId, input, ctx, asyncHandle);
   }
}
