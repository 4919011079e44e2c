// Stand-in: inventory-service serializer library of the management platform (document settings).
package com.vmware.vapi.is;

/** The version a serialized document carries, and its element namespace. */
public class DocumentConfig {
   private final long version;
   private final String namespace;

   DocumentConfig(long version, String namespace) {
      this.version = version;
      this.namespace = namespace == null ? "urn:vim25" : namespace;
   }

   public long getVersion() {
      return version;
   }

   public String getNamespace() {
      return namespace;
   }
}
