package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExampleServerTest {

   static ExampleServer example;

   @BeforeAll
   static void start() throws Exception {
      // the shipped settings on a free port
      Properties settings = new Properties();
      settings.load(Files.newBufferedReader(Path.of("example.properties")));
      settings.setProperty("httpServerEndpoint.port", "0");
      File copy = new File("target/test-example.properties");
      for (String name : new String[] { "feature-switch.properties", "features.properties" }) {
         Files.copy(Path.of(name), Path.of("target", name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      try (java.io.Writer writer = Files.newBufferedWriter(copy.toPath())) {
         settings.store(writer, null);
      }
      example = new ExampleServer(copy.getPath());
      example.start();
   }

   @AfterAll
   static void stop() throws Exception {
      example.stop();
   }

   @Test
   void startsWithTheModulesBeansLive() throws Exception {
      assertTrue(example.getContext().getBean(ConfigurationService.class).getBoolean("dev.env", false));
      FeatureManager features = example.getContext().getBean(FeatureManager.class);
      assertTrue(features.isEnabled(Feature.PMEM_SUPPORT));
      assertFalse(features.isEnabled(Feature.PMEM_DISK_SUPPORT));
      assertTrue(features.isEnabled(Feature.VMTX_SUPPORT));
      CryptoService crypto = example.getContext().getBean(CryptoService.class);
      assertEquals("s3cret", new String(crypto.decrypt(crypto.encrypt("s3cret".toCharArray()))));

      HttpURLConnection connection = (HttpURLConnection) new URL(
            "http://127.0.0.1:" + example.getPort() + "/none").openConnection();
      assertEquals(404, connection.getResponseCode());
   }
}
