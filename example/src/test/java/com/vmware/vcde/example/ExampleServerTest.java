package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vcde.common.services.sso.SolutionUserStore;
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
      // the shipped settings on a free port, their files taken from the example folder
      Properties settings = new Properties();
      settings.load(Files.newBufferedReader(Path.of("example.properties")));
      settings.setProperty("httpServerEndpoint.port", "0");
      for (String key : settings.stringPropertyNames()) {
         if (key.startsWith("system.") && new File(settings.getProperty(key)).exists()) {
            settings.setProperty(key, new File(settings.getProperty(key)).getAbsolutePath());
         }
      }
      File copy = new File("target/test-example.properties");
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

      // 001's beans are live: the key store loaded, the solution user found, the trust chain fetched
      VSphereKeyStore keyStore = example.getContext().getBean("vsphereKeyStore", VSphereKeyStore.class);
      assertTrue(keyStore.getTrustStore().containsAlias("vc-root"));
      assertEquals("CN=vcde-machine-0001", example.getContext().getBean(SolutionUserStore.class)
            .getCertificate().getSubjectX500Principal().getName());
      StsTrustChain trustChain = example.getContext().getBean(StsTrustChain.class);
      for (int i = 0; i < 100 && trustChain.getStsTrustChain() == null; i++) {
         Thread.sleep(100); // fetched in the background at start
      }
      assertEquals("CN=Stand-in SSO signing vc.example.local",
            trustChain.getStsTrustChain()[0].getSubjectX500Principal().getName());

      HttpURLConnection connection = (HttpURLConnection) new URL(
            "http://127.0.0.1:" + example.getPort() + "/none").openConnection();
      assertEquals(404, connection.getResponseCode());
   }
}
