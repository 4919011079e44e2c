/*
 * Builds Spring AOP proxies that share one timing interceptor, which reports each intercepted
 * method's duration through this class's trace logger.
 */
package com.vmware.vsphere.vcde.diagnostics;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.reflect.Modifier;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Wraps clients in a proxy of their own class that logs how long each call took (bean
 * "diagnosticAopProxyFactory"). A final class cannot be subclassed and is handed back as it is.
 */
public class DiagnosticAopProxyFactory {

   private static final Logger logger = LoggerHelper.getLogger(DiagnosticAopProxyFactory.class);

   private final MethodInterceptor timing = invocation -> {
      long start = System.nanoTime();
      try {
         // The time is logged in finally, so calls that throw are measured too; durations are
         // whole milliseconds, with the fraction dropped.
         return invocation.proceed();
      } finally {
         logger.trace("{0}.{1}: {2} ms", invocation.getMethod().getDeclaringClass().getSimpleName(),
               invocation.getMethod().getName(), (System.nanoTime() - start) / 1_000_000);
      }
   };

   public Object getAopProxy(Object target) {
      // A class proxy is a subclass of the target, which a final class forbids, so null and
      // instances of final classes come back unwrapped.
      if (target == null || Modifier.isFinal(target.getClass().getModifiers())) {
         return target;
      }
      ProxyFactory proxyFactory = new ProxyFactory(target);
      // Proxying the class rather than its interfaces lets callers cast the proxy to the target's
      // own type.
      proxyFactory.setProxyTargetClass(true);
      proxyFactory.addAdvice(timing);
      return proxyFactory.getProxy(target.getClass().getClassLoader());
   }
}
