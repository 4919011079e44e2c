// Stand-in: the management server's feature-state switch (no registry serves it). init() reads
// the switch values from the properties file named by the system property
// "featurestateswitch.file" (key = feature name, value = true/false or enabled/disabled).
package com.vmware.vim.featurestateswitch;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public final class FeatureState {
   public static final String FILE_PROPERTY = "featurestateswitch.file";

   private static volatile Properties states = new Properties();

   private FeatureState() {
   }

   /** Loads the switch values; without a file every feature is off. */
   public static void init() {
      Properties loaded = new Properties();
      String path = System.getProperty(FILE_PROPERTY);
      if (path != null) {
         try (Reader reader = new FileReader(path)) {
            loaded.load(reader);
         } catch (IOException e) {
            throw new IllegalStateException("Cannot read feature states from " + path, e);
         }
      }
      states = loaded;
   }

   private static boolean isOn(String name) {
      String value = states.getProperty(name, "false").trim();
      return "true".equalsIgnoreCase(value) || "enabled".equalsIgnoreCase(value);
   }

   public static boolean getCL_OVA_Support() {
      return isOn("CL_OVA_Support");
   }

   public static boolean getPMem() {
      return isOn("PMem");
   }

   public static boolean getPMemDisk() {
      return isOn("PMemDisk");
   }

   public static boolean gethardwareV14_vbs() {
      return isOn("hardwareV14_vbs");
   }

   public static boolean getCL_Native_VMTX() {
      return isOn("CL_Native_VMTX");
   }

   public static boolean getCL_Native_VMTX_Phase2() {
      return isOn("CL_Native_VMTX_Phase2");
   }

   public static boolean getCL_VMTX_Sync() {
      return isOn("CL_VMTX_Sync");
   }
}
