// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

/** A secret (session ids, passwords): kept as characters and never printed. */
public final class SecretValue extends DataValue {
   private final char[] value;

   public SecretValue(char[] value) {
      this.value = value.clone();
   }

   public char[] getValue() {
      return value.clone();
   }

   @Override
   public String toString() {
      return "<secret>";
   }
}
