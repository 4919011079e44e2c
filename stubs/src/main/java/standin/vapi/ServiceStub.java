// Stand-in infrastructure: the invocation handler behind the client stubs of StubFactory. A call
// of a service interface method becomes ApiProvider.invoke of the service id and operation id,
// with the arguments as data values and the stub configuration's security context.
package standin.vapi;

import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service ids are the interface's package and its snake-cased simple name
 * (com.vmware.cis.authz.Permission gives com.vmware.cis.authz.permission); operation ids are the
 * snake-cased method names (queryDetail gives query_detail). A method whose last parameter is an
 * AsyncCallback is asynchronous: the callback gets the result or the error. Otherwise the call
 * waits for the answer, returns the result or throws the error.
 */
public final class ServiceStub implements InvocationHandler {
   private static final System.Logger LOG = System.getLogger(ServiceStub.class.getName());

   private final Class<?> serviceInterface;
   private final ApiProvider provider;
   private final StubConfiguration config;

   public ServiceStub(Class<?> serviceInterface, ApiProvider provider, StubConfiguration config) {
      this.serviceInterface = serviceInterface;
      this.provider = provider;
      this.config = config;
   }

   public static String serviceId(Class<?> serviceInterface) {
      return serviceInterface.getPackageName() + "."
            + DataConverter.snake(serviceInterface.getSimpleName());
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
         switch (method.getName()) {
         case "equals":
            return proxy == args[0];
         case "hashCode":
            return System.identityHashCode(proxy);
         default:
            return "stub of " + serviceId(serviceInterface) + " on " + provider;
         }
      }
      Object[] arguments = args == null ? new Object[0] : args;
      Class<?>[] types = method.getParameterTypes();
      boolean async = types.length > 0 && AsyncCallback.class.isAssignableFrom(types[types.length - 1]);
      int inputs = async ? types.length - 1 : types.length;
      StructValue input = new StructValue("operation-input");
      for (int i = 0; i < inputs; i++) {
         input.setField(method.getParameters()[i].getName(),
               DataConverter.toValue(arguments[i], method.getGenericParameterTypes()[i]));
      }
      Type outputType = async
            ? DataConverter.typeArgument(method.getGenericParameterTypes()[inputs], 0)
            : method.getGenericReturnType();
      ExecutionContext ctx = new ExecutionContext(new ExecutionContext.ApplicationData(),
            config.getSecurityContext());
      String serviceId = serviceId(serviceInterface);
      String operationId = DataConverter.snake(method.getName());

      if (async) {
         @SuppressWarnings("unchecked")
         AsyncCallback<Object> callback = (AsyncCallback<Object>) arguments[inputs];
         provider.invoke(serviceId, operationId, input, ctx, new Handle(outputType) {
            @Override
            void deliver(Object result, RuntimeException error) {
               if (error != null) {
                  callback.onError(error);
               } else {
                  callback.onResult(result);
               }
            }
         });
         return null;
      }
      SettableFuture<Object> answer = SettableFuture.create();
      provider.invoke(serviceId, operationId, input, ctx, new Handle(outputType) {
         @Override
         void deliver(Object result, RuntimeException error) {
            if (error != null) {
               answer.setException(error);
            } else {
               answer.set(result);
            }
         }
      });
      try {
         return Uninterruptibles.getUninterruptibly(answer);
      } catch (ExecutionException e) {
         throw e.getCause();
      }
   }

   /** Turns the method result into the binding result or error; answers once. */
   private abstract static class Handle extends AsyncHandle<MethodResult> {
      private final Type outputType;
      private final AtomicBoolean answered = new AtomicBoolean();

      Handle(Type outputType) {
         this.outputType = outputType;
      }

      abstract void deliver(Object result, RuntimeException error);

      @Override
      public void updateProgress(DataValue progress) {
         // no progress reporting in these bindings
      }

      @Override
      public void setResult(MethodResult result) {
         if (result.getError() != null) {
            answer(null, DataConverter.fromErrorValue(result.getError()));
            return;
         }
         Object output;
         try {
            output = DataConverter.fromValue(result.getOutput(), outputType);
         } catch (RuntimeException e) {
            answer(null, e);
            return;
         }
         answer(output, null);
      }

      @Override
      public void setError(RuntimeException error) {
         answer(null, error);
      }

      private void answer(Object result, RuntimeException error) {
         if (!answered.compareAndSet(false, true)) {
            LOG.log(System.Logger.Level.WARNING, "A second answer to one call was dropped");
            return;
         }
         try {
            deliver(result, error);
         } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "The callback of a vAPI call failed", e);
         }
      }
   }
}
