// Stand-in: security provider of the system certificate store (VECS): KeyStore type "VKS2".
// Install with Security.addProvider(new VecsProvider()), or list the class as a
// security.provider.N entry of a file given by -Djava.security.properties.
package com.vmware.provider;

import java.security.Provider;

public class VecsProvider extends Provider {
   private static final long serialVersionUID = 1L;

   /** KeyStore type served by this provider. */
   public static final String KEYSTORE_TYPE = "VKS2";

   public VecsProvider() {
      super("VECS", "1.0", "Stand-in of the system certificate store (KeyStore " + KEYSTORE_TYPE + ")");
      put("KeyStore." + KEYSTORE_TYPE, VecsKeyStoreSpi.class.getName());
   }
}
