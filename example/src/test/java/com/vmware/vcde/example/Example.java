/*
 * Starts the example server lazily, once per test JVM. It reads example.properties and sets the
 * HTTP port to 0. Every system.* value that names an existing file is turned into an absolute
 * path. The settings are written to target/test-example.properties and the server is started from
 * that copy. context, bean and url all go through server, so whichever is called first triggers
 * the start.
 */
package com.vmware.vcde.example;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.context.ApplicationContext;

/**
 * Starts the example once per test JVM: the shipped settings on a free port, their files taken
 * from the example folder. Tests get its beans and its port from here.
 */
public final class Example {

   /**
    * Stays null until the first call of server. The synchronized method makes sure only one thread
    * creates it.
    */
   private static ExampleServer server;

   private Example() {
   }

   public static synchronized ExampleServer server() throws Exception {
      if (server == null) {
         Properties settings = new Properties();
         settings.load(Files.newBufferedReader(Path.of("example.properties")));
         // Port 0 lets the operating system choose a free port, and url reads the port actually
         // bound from the server.
         settings.setProperty("httpServerEndpoint.port", "0");
         for (String key : settings.stringPropertyNames()) {
            // Only system.* keys whose value is an existing file are rewritten, so values that are
            // not paths stay as they were.
            if (key.startsWith("system.") && new File(settings.getProperty(key)).exists()) {
               settings.setProperty(key, new File(settings.getProperty(key)).getAbsolutePath());
            }
         }
         // The server is started from this copy of the adjusted settings, not from the original
         // file.
         File copy = new File("target/test-example.properties");
         try (Writer writer = Files.newBufferedWriter(copy.toPath())) {
            settings.store(writer, null);
         }
         server = new ExampleServer(copy.getPath());
         server.start();
      }
      return server;
   }

   public static ApplicationContext context() throws Exception {
      return server().getContext();
   }

   public static <T> T bean(Class<T> type) throws Exception {
      return context().getBean(type);
   }

   public static String url(String path) throws Exception {
      return "http://127.0.0.1:" + server().getPort() + path;
   }
}
