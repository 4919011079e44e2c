// Stand-in: lookup client constants: service types of the platform's core services.
package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;

public final class ServiceTypes {

   private static final String PRODUCT = "com.vmware.cis";

   /** Single sign-on (token service and admin). */
   public static final ServiceType SSO = new ServiceType(PRODUCT, "cs.identity");
   /** Inventory service. */
   public static final ServiceType IS = new ServiceType(PRODUCT, "cs.inventory");
   /** Data service. */
   public static final ServiceType DS = new ServiceType(PRODUCT, "cs.ds");
   /** Licensing service. */
   public static final ServiceType LICENSE = new ServiceType(PRODUCT, "cs.license");

   private ServiceTypes() {
   }
}
