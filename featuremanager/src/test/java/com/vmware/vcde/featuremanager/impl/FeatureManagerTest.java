/*
 * Tests the cloud and enterprise feature managers against properties files written to a JUnit
 * temporary directory. The cloud manager reads only its own file. The enterprise manager first
 * takes a switch file named by a system property and then lets its own file override it. A missing
 * file leaves every feature off and the listing empty.
 */
package com.vmware.vcde.featuremanager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureManagerTest {

   @TempDir
   Path dir;

   /**
    * Writes the text in the platform charset and returns the path as text, which is what the
    * managers take as a file name.
    */
   private String write(String name, String content) throws IOException {
      return Files.write(dir.resolve(name), content.getBytes()).toString();
   }

   @Test
   void cloudReadsOnlyTheFile() throws IOException {
      FeatureManager manager = new FeatureManagerCloudImpl(write("f.properties", "PMem=enabled\nCL_OVA_Support=true\n"));
      assertTrue(manager.isEnabled(Feature.PMEM_SUPPORT));
      assertFalse(manager.isEnabled(Feature.OVA_SUPPORT));
      assertFalse(manager.isEnabled(Feature.VMTX_SYNC));
      // A null feature gives false rather than an exception.
      assertFalse(manager.isEnabled(null));
      // The listing holds both entries of the file, not only the features that end up enabled.
      assertEquals(2, manager.list().size());
   }

   @Test
   void enterpriseTakesTheSwitchAndLetsTheFileOverrideIt() throws IOException {
      // The system property is set for the whole JVM and is never cleared here, so tests that run
      // later in the same JVM see this switch file.
      System.setProperty("featurestateswitch.file",
            write("switch.properties", "PMem=true\nPMemDisk=true\nCL_Native_VMTX=false\n"));
      FeatureManager manager = new FeatureManagerEnterpriseImpl(
            write("f.properties", "PMemDisk=DISABLED\nCL_Native_VMTX=enabled\n"));
      assertTrue(manager.isEnabled(Feature.PMEM_SUPPORT));
      // PMemDisk is true in the switch file but DISABLED in the own file, and the own file wins;
      // CL_Native_VMTX goes the other way, from false to enabled.
      assertFalse(manager.isEnabled(Feature.PMEM_DISK_SUPPORT));
      assertTrue(manager.isEnabled(Feature.VMTX_SUPPORT));
      assertFalse(manager.isEnabled(Feature.VMTX_SYNC));
      assertTrue(manager.list().get("PMem"));
   }

   @Test
   void missingFileLeavesEveryFeatureDisabled() {
      FeatureManager manager = new FeatureManagerCloudImpl(dir.resolve("missing").toString());
      assertFalse(manager.isEnabled(Feature.PMEM_SUPPORT));
      assertTrue(manager.list().isEmpty());
   }
}
