// Stand-in: vAPI protocol factory of the management platform (no registry serves it).
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;

import standin.vapi.InProcessConnection;

/**
 * Opens connections to vAPI endpoints. The connection's provider is the server stand-in
 * registered in standin.Servers for the URL, looked up at each call.
 */
public class ProtocolFactory {

   /**
    * @param clientConfig the executor to run calls on (null: the calling thread)
    * @param httpConfig TLS settings (null for plain http)
    */
   public ProtocolConnection getHttpConnection(String url, ClientConfiguration clientConfig,
         HttpConfiguration httpConfig) {
      if (url == null) {
         throw new IllegalArgumentException("url");
      }
      java.net.URI uri = java.net.URI.create(url);
      if (uri.getScheme() == null || uri.getHost() == null
            || !(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
         throw new IllegalArgumentException("Not an http(s) URL: " + url);
      }
      return new InProcessConnection(url, clientConfig == null ? null : clientConfig.getExecutor());
   }
}
