package com.vmware.vcde.common.services;

import com.vmware.vapi.bindings.Service;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Future;

/**
 *  Class handling the method invocations on the {@link VapiConfigBase.VapiService}.
 *  This class registers the resulting future of a method invocation in the {@link VapiConfigBase.VapiService}.
 *
 */
public class VapiServiceInvocationHandler<T extends Service> implements InvocationHandler {
   private final static Logger logger = LoggerHelper.getLogger(VapiServiceInvocationHandler.class.getName());

   private final AutoCloseableFutureAware vapiService;
   private final T instance;

   public VapiServiceInvocationHandler(final AutoCloseableFutureAware vapiService, T instance) {
      this.vapiService = vapiService;
      this.instance = instance;
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Object res;
      try {
         // Unwrap the reflection wrapper so callers see the exception thrown by the stub itself.
         res = method.invoke(instance, args);
      } catch (InvocationTargetException e) {
         logger.trace(e, "Error in VapiServiceInvocationHandler");
         throw e.getCause();
      }

      // A future is registered only when the call returned normally. If the service is already
      // closing, registration throws IllegalStateException after the call has run.
      Future<?> f = getAsyncFuture(args);
      if (f != null) {
         // Keep the service open until the asynchronous call completes
         vapiService.registerFuture(f);
      } else {
         logger.debug("Invoked method is not asynchronous: {0}", method);
      }
      return res;
   }

   /**
    * Extracts resulting future of an method invocation, if the invoked method is asynchronous.
    * @param args Method arguments
    * @return A future or null
    */
   private Future<?> getAsyncFuture(Object[] args) {
      // A method counts as asynchronous only when its last argument is a Future. args is null for
      // methods without parameters.
      if (args != null && args.length > 0 && args[args.length - 1] instanceof Future<?>) {
         return (Future<?>) args[args.length - 1];
      } else {
         return null;
      }
   }

}
