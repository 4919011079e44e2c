/*
 * Drives PooledAutoCloseFactory against a real commons-pool GenericObjectPool whose factory
 * records every client it makes and destroys. The factory is autowired from the util Spring
 * context, which needs the settings file named by the vcde.config.file property, so that file is
 * written first. The test returns one borrowed client to the pool on close and invalidates another
 * so it is destroyed. A further borrow then forces the pool to make a new client.
 */
package com.vmware.vcde.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

class PooledAutoCloseFactoryTest {

   public static class Client {
      public String hello(String name) {
         return "hello " + name;
      }
   }

   @Test
   void borrowUseReturnAndInvalidateThroughTheUtilContext() throws Exception {
      File settings = File.createTempFile("settings", ".properties");
      Files.write(settings.toPath(), "dev.env=true\n".getBytes());
      // Set before the context below is created, so the context can find the settings file.
      System.setProperty("vcde.config.file", settings.getPath());
      List<Client> made = new ArrayList<>();
      List<Client> destroyed = new ArrayList<>();
      GenericObjectPool<Client> pool = new GenericObjectPool<>(new BasePoolableObjectFactory<Client>() {
         @Override
         public Client makeObject() {
            Client client = new Client();
            made.add(client);
            return client;
         }

         @Override
         public void destroyObject(Client client) {
            destroyed.add(client);
         }
      });
      try (GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:vcde-util-context.xml")) {
         PooledAutoCloseFactory<Client> factory = new PooledAutoCloseFactory<>(pool);
         context.getAutowireCapableBeanFactory().autowireBean(factory);

         PooledAutoCloseFactory.PooledAutoClose<Client> borrowed = factory.getAutoCloseable();
         Client proxy = borrowed.getClient();
         assertEquals("hello a", proxy.hello("a"));
         // getClient hands out a proxy rather than the pooled Client itself, yet calls still reach
         // the real object.
         assertTrue(proxy.getClass() != Client.class);
         borrowed.close();
         assertEquals(1, pool.getNumIdle());

         PooledAutoCloseFactory.PooledAutoClose<Client> again = factory.getAutoCloseable();
         // setInvalidate makes close destroy the client instead of returning it. Because this
         // borrow reused the idle client, the destroyed one is the first client made, and none
         // stays idle.
         again.setInvalidate(true);
         again.close();
         assertEquals(0, pool.getNumIdle());
         assertEquals(1, destroyed.size());
         assertSame(made.get(0), destroyed.get(0));
         try (PooledAutoCloseFactory.PooledAutoClose<Client> fresh = factory.getAutoCloseable()) {
            // the invalidated client is not handed out again: the pool made a new one
            assertEquals(2, made.size());
         }
      }
   }
}
