// Stand-in: vAPI bindings class of the management platform (no registry serves it).
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ApiProvider;

import java.lang.reflect.Proxy;

import standin.vapi.ServiceStub;

/**
 * Makes client stubs of vAPI service interfaces. A stub's call becomes
 * {@link ApiProvider#invoke} of the service id and operation id derived from the interface and
 * method names, with the arguments marshalled into data values and the security context of the
 * stub's configuration.
 */
public class StubFactory {
   private final ApiProvider apiProvider;

   public StubFactory(ApiProvider apiProvider) {
      if (apiProvider == null) {
         throw new IllegalArgumentException("apiProvider");
      }
      this.apiProvider = apiProvider;
   }

   /** A stub whose calls carry no security context. */
   public <T extends Service> T createStub(Class<T> serviceInterface) {
      return createStub(serviceInterface, new StubConfiguration());
   }

   public <T extends Service> T createStub(Class<T> serviceInterface, StubConfiguration config) {
      if (!serviceInterface.isInterface()) {
         throw new IllegalArgumentException(serviceInterface + " is not a service interface");
      }
      Object stub = Proxy.newProxyInstance(serviceInterface.getClassLoader(),
            new Class<?>[] { serviceInterface },
            new ServiceStub(serviceInterface, apiProvider,
                  config == null ? new StubConfiguration() : config));
      return serviceInterface.cast(stub);
   }
}
