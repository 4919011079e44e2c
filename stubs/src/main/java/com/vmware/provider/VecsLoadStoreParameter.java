// Stand-in: names the store of the system certificate store (VECS) that a "VKS2" KeyStore loads.
package com.vmware.provider;

import java.security.KeyStore;

public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {
   private final String storeName;

   public VecsLoadStoreParameter(String storeName) {
      this.storeName = storeName;
   }

   public String getStoreName() {
      return storeName;
   }

   /** Entries of the system store carry no password of their own. */
   @Override
   public KeyStore.ProtectionParameter getProtectionParameter() {
      return null;
   }
}
