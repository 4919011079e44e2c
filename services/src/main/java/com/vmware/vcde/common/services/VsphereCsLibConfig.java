/*
 * Supplies a certificate alias fixed at construction and a lookup service URI, read from the
 * ls.url setting when dev.env is true, otherwise from a VmAfClient on localhost.
 */
package com.vmware.vcde.common.services;

import com.vmware.af.VmAfClient;
import com.vmware.vcde.configuration.ConfigurationService;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;

public class VsphereCsLibConfig {
   private final String certAlias;
   @Autowired
   private ConfigurationService configurationService;

   public VsphereCsLibConfig(String certAlias) {
      this.certAlias = certAlias;
   }

   public URI getLsUri() {
      try {
         if (configurationService.getBoolean("dev.env", false)) {
            return new URI(configurationService.getString("ls.url"));
         }

         VmAfClient vmAfClient = new VmAfClient("localhost");
         return new URI(vmAfClient.getLSLocation());
      } catch (URISyntaxException e) {
         // A malformed URI from either source surfaces as an unchecked IllegalStateException.
         throw new IllegalStateException(e);
      }
   }

   public String getCertAlias() {
      return certAlias;
   }
}
