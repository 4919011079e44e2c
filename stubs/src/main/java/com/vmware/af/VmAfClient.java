// Stand-in: client of the local identity daemon (lookup service location, machine id); it asks
// the daemon registered in standin.Servers at "vmafd://<host>".
package com.vmware.af;

import standin.Servers;
import standin.vmafd.IdentityDaemon;

public class VmAfClient {
   private final String host;

   public VmAfClient(String host) {
      this.host = host;
   }

   /** @return the URL of the lookup service this machine is joined to */
   public String getLSLocation() {
      return daemon().getLookupServiceLocation();
   }

   /** @return the id of this machine */
   public String getMachineID() {
      return daemon().getMachineId();
   }

   private IdentityDaemon daemon() {
      String url = IdentityDaemon.URL_SCHEME + "://" + host;
      IdentityDaemon daemon = Servers.find(url, IdentityDaemon.class);
      if (daemon == null) {
         throw new IllegalStateException("The identity daemon does not answer on " + host + " (" + url + ")");
      }
      return daemon;
   }
}
