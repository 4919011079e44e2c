/*
 * Checks that the example starts with its modules' beans working. It covers configuration flags,
 * feature switches, an encryption round trip, the loaded key store, the solution user's
 * certificate, and the token service trust chain fetched in the background. It ends by showing the
 * HTTP endpoint answers on its chosen port.
 */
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

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

class ExampleServerTest {

   @Test
   void startsWithTheModulesBeansLive() throws Exception {
      assertTrue(Example.bean(ConfigurationService.class).getBoolean("dev.env", false));
      FeatureManager features = Example.bean(FeatureManager.class);
      assertTrue(features.isEnabled(Feature.PMEM_SUPPORT));
      assertFalse(features.isEnabled(Feature.PMEM_DISK_SUPPORT));
      assertTrue(features.isEnabled(Feature.VMTX_SUPPORT));
      CryptoService crypto = Example.bean(CryptoService.class);
      // Encrypting and then decrypting the characters returns the same text.
      assertEquals("s3cret", new String(crypto.decrypt(crypto.encrypt("s3cret".toCharArray()))));

      // 001's beans are live: the key store loaded, the solution user found, the trust chain fetched
      VSphereKeyStore keyStore = Example.context().getBean("vsphereKeyStore", VSphereKeyStore.class);
      // The trust store loaded from the example's settings holds the vc-root alias.
      assertTrue(keyStore.getTrustStore().containsAlias("vc-root"));
      assertEquals("CN=vcde-machine-0001", Example.bean(SolutionUserStore.class)
            .getCertificate().getSubjectX500Principal().getName());
      StsTrustChain trustChain = Example.bean(StsTrustChain.class);
      // Polls up to 100 times at 100 ms, about ten seconds in all. If the chain is still null
      // afterwards, the index on the next statement fails the test.
      for (int i = 0; i < 100 && trustChain.getStsTrustChain() == null; i++) {
         Thread.sleep(100); // fetched in the background at start
      }
      assertEquals("CN=Stand-in SSO signing vc.example.local",
            trustChain.getStsTrustChain()[0].getSubjectX500Principal().getName());

      HttpURLConnection connection = (HttpURLConnection) new URL(Example.url("/none")).openConnection();
      // An unknown path answers 404, which shows the HTTP server is listening on the port Example
      // reports.
      assertEquals(404, connection.getResponseCode());
   }
}
