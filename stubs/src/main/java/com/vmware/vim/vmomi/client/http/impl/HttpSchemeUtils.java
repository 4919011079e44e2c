// Stand-in: vmomi client helper reading the scheme of a URL.
package com.vmware.vim.vmomi.client.http.impl;

import java.net.URI;

public final class HttpSchemeUtils {

   private HttpSchemeUtils() {
   }

   /** @return true when the URL's scheme is https (any case); false for http, none or null */
   public static boolean isSecure(URI uri) {
      return uri != null && "https".equalsIgnoreCase(uri.getScheme());
   }
}
