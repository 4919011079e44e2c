/*
 * Builds the addresses of the pull provider's Atom feed and its n2r entries: getAtomUri derives
 * the feed URI that ProviderRegistrationMonitor registers with the Inventory Service, and
 * getN2rPath formats an n2r path with query parameters after a context root.
 */
package com.vmware.vcde.ispublishing.provider;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.util.StringUtils;

public class ProviderEndPointUtil {

   public static final String ATOM_PATH = "/pullprovider/atom";

   public static final String N2R_PATH = "/pullprovider/atom/n2r";

   private static final String N2R_URI_TEMPLATE = "%s%s?componentId=%s&bindingClass=%s&resourceId=%s&generation=%s&opaque=%s";

   public static String getN2rPath(String contextRoot, String componentId, String bindingClass, String resourceId,
         Long generation, Boolean opaque) {
      // An empty contextRoot is accepted, unlike the other required arguments, giving a result
      // that starts at N2R_PATH.
      if (contextRoot == null) {
         throw new IllegalArgumentException("'contextRoot' cannot be null");
      }

      if (StringUtils.isEmpty(componentId)) {
         throw new IllegalArgumentException("'componentId' cannot be null nor empty");
      }

      if (StringUtils.isEmpty(bindingClass)) {
         throw new IllegalArgumentException("'bindingClass' cannot be null nor empty");
      }

      if (StringUtils.isEmpty(resourceId)) {
         throw new IllegalArgumentException("'resourceId' cannot be null nor empty");
      }

      // Values are inserted without URL encoding. A null generation gives an empty parameter, and
      // opaque shows only as true. For example, '/cis', 'c', 'B', 'r', 7, null gives
      // '/cis/pullprovider/atom/n2r?componentId=c&bindingClass=B&resourceId=r&generation=7&opaque='.
      return String.format(N2R_URI_TEMPLATE, contextRoot, N2R_PATH, componentId, bindingClass, resourceId,
            generation != null ? generation.toString() : "",
            opaque != null && opaque.booleanValue() ? opaque.toString() : "");
   }

   /**
    * Example:
    *    base uri = https://xx.xx.xx.xx/cis, providerId = vcde-xx
    *    return = https://xx.xx.xx.xx/cis/pullprovider/atom?providerId=vcde-xx
    *
    * @param endPointUri
    * @param providerId
    * @return
    */
   public static URI getAtomUri(URI endPointUri, String providerId) {
      StringBuilder strb = new StringBuilder(endPointUri.getPath());

      // remove trailing '/', https://xx.xx.xx.xx/cis/ -> https://xx.xx.xx.xx/cis
      if (strb.length() > 0 && strb.charAt(strb.length() - 1) == '/') {
         // Only one trailing slash is removed, so the path '/cis//' still yields
         // '/cis//pullprovider/atom'. An empty path yields '/pullprovider/atom'.
         strb.deleteCharAt(strb.length() - 1);
      }

      // append path of atom url, https://xx.xx.xx.xx/cis -> https://xx.xx.xx.xx/cis/pullprovider/atom
      strb.append(ATOM_PATH);

      try {
         // Only the scheme, host, port and rebuilt path are kept; user info, query and fragment
         // from endPointUri are dropped. This constructor quotes illegal characters in the path
         // and query.
         return new URI(endPointUri.getScheme(), null, endPointUri.getHost(), endPointUri.getPort(),
                        strb.toString(), "providerId=" + providerId, null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Unable to generate atom URI from: " + endPointUri + " provider: "
               + providerId, e);
      }
   }
}
