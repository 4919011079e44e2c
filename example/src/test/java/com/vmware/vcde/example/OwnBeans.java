/*
 * Builds a child Spring bean factory over the example's context, so that a test gets a lookup
 * manager and its pooled clients driven by settings of its own. withSettings writes the given
 * properties text to a temporary file under target/ and registers a ConfigurationService on it. It
 * then wires the library config and the lookup manager through the child factory, whose parent
 * supplies every other dependency. The pools made by pool are wired the same way. One CM client
 * pool fills all three CM slots of the lookup manager.
 */
package com.vmware.vcde.example;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vcde.common.services.VsphereCsLibConfig;
import com.vmware.vcde.common.services.lookup.impl.LookupManagerImpl;
import com.vmware.vcde.common.services.pools.CmClientPoolableObjectFactory;
import com.vmware.vcde.common.services.pools.SsoClientAuthenticatedPoolableObjectFactory;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.vmomi.client.Client;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Beans wired by hand beside the example's (whose beans they get injected), with their own
 * settings: "configurationService", "vsphereCsLibConfig" (alias vcde) and a "lookupManager" over
 * the lookup service those settings name. Tests use them for other registries or settings
 * without changing the example's shared state.
 */
final class OwnBeans {

   private OwnBeans() {
   }

   static DefaultListableBeanFactory withSettings(String settings) throws Exception {
      // createDirectories does nothing if target/ already exists, and createTempFile gives a
      // unique name, so calls never overwrite each other's settings.
      Path file = Files.createTempFile(Files.createDirectories(Path.of("target")), "settings", ".properties");
      Files.writeString(file, settings);
      DefaultListableBeanFactory beans =
            new DefaultListableBeanFactory(Example.context().getAutowireCapableBeanFactory());
      // A plain DefaultListableBeanFactory registers no annotation processors, so without this one
      // autowireBean would leave @Autowired members of the wired objects empty.
      AutowiredAnnotationBeanPostProcessor autowiring = new AutowiredAnnotationBeanPostProcessor();
      autowiring.setBeanFactory(beans);
      beans.addBeanPostProcessor(autowiring);
      // This is registered before anything is wired, so any injection of a ConfigurationService
      // below resolves to this child's bean before the parent's.
      beans.registerSingleton("configurationService", new ConfigurationService(file.toString()));
      beans.registerSingleton("vsphereCsLibConfig", wire(beans, new VsphereCsLibConfig("vcde")));
      LookupManagerImpl lookup = wire(beans, new LookupManagerImpl());
      beans.registerSingleton("lookupManager", lookup);
      // One pool is handed to the authenticated, local-authenticated and unauthenticated CM slots
      // alike, so all three share the same pooled clients.
      PooledAutoCloseFactory<Client> cm = pool(beans, new CmClientPoolableObjectFactory());
      lookup.setCmAuthenticatedFactory(cm);
      lookup.setCmLocalAuthenticatedFactory(cm);
      lookup.setCmUnauthenticatedFactory(cm);
      PooledAutoCloseFactory<SsoClient> sso = pool(beans, new SsoClientAuthenticatedPoolableObjectFactory());
      lookup.setSsoAuthenticatedFactory(sso);
      return beans;
   }

   /**
    * Autowires the members of an object that already exists, through the given factory and its
    * parent, and returns that same object so calls can be nested.
    */
   static <T> T wire(DefaultListableBeanFactory beans, T bean) {
      beans.autowireBean(bean);
      return bean;
   }

   /** Writes a seed file of a server stand-in into target/. */
   static Path seed(String text) throws Exception {
      Path file = Files.createTempFile(Files.createDirectories(Path.of("target")), "seed", ".txt");
      return Files.writeString(file, text);
   }

   private static <T> PooledAutoCloseFactory<T> pool(DefaultListableBeanFactory beans,
         PoolableObjectFactory<T> factory) {
      // The inner wire injects the object factory's dependencies before the pool can ask it for
      // objects. The outer wire then wires the PooledAutoCloseFactory itself.
      return wire(beans, new PooledAutoCloseFactory<>(new GenericObjectPool<>(wire(beans, factory))));
   }
}
