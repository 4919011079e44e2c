// Stand-in: vmomi helper comparing binding values.
package com.vmware.vim.vmomi.core.util;

import java.util.Objects;

public final class EqualityUtil {

   private EqualityUtil() {
   }

   /** @return true when both are null, or equal (arrays element by element, deeply) */
   public static boolean areEqual(Object a, Object b) {
      return Objects.deepEquals(a, b);
   }
}
