// Stand-in: the phase recorder of the activity toolkit (no registry serves it).
package com.vmware.vcloud.activity.toolkit.simple;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.objenesis.ObjenesisStd;

/**
 * {@code Phases.of(MyActivity.class)} gives a recording proxy (a CGLIB subclass made without
 * running a constructor): calling a phase method on it runs nothing and answers the Phase that
 * names the method and its arguments, for the executor to run on the real activity.
 */
public final class Phases {
   private static final ObjenesisStd OBJENESIS = new ObjenesisStd(true);

   private Phases() {
   }

   public static <T extends SimpleActivity<?>> T of(Class<T> activityClass) {
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(activityClass);
      enhancer.setClassLoader(activityClass.getClassLoader());
      enhancer.setUseFactory(true);
      enhancer.setCallbackType(MethodInterceptor.class);
      Class<?> proxyClass = enhancer.createClass();
      Object proxy = OBJENESIS.newInstance(proxyClass);
      ((Factory) proxy).setCallback(0, (MethodInterceptor) (target, method, args, methodProxy) -> {
         if (method.getReturnType() != Phase.class) {
            throw new UnsupportedOperationException(method.getName()
                  + " is no phase: only phase methods may be called on Phases.of(..)");
         }
         return Phase.next(method, args);
      });
      return activityClass.cast(proxy);
   }
}
