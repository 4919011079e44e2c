/*
 * Shared lookup-service identifiers: the service types that registrations are filtered by, an
 * attribute key, and the managed-object id used to create the ServiceRegistration stub.
 */
package com.vmware.vcde.common.services.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

/**
 * Constants Class
 *
 */
public class Constants {
   public static final ServiceRegistration.ServiceType CLS_SERVICE_TYPE = new ServiceRegistration.ServiceType("com.vmware.cis", "cis.cls");
   public static final ServiceRegistration.ServiceType VPXD_SERVICE_TYPE = new ServiceRegistration.ServiceType("com.vmware.cis", "vcenterserver");
   /**
    * LookupManagerUtil.findService compares this attribute's value with the hostname being
    * searched, ignoring case.
    */
   public static final String VC_INSTANCE_NAME_SERVICE_ATTRIBUTE_ID = "com.vmware.vim.vcenter.instanceName";
   public static final String SERVICE_REGISTRATION_MO_ID = "ServiceRegistration";
   public static final ServiceRegistration.ServiceType HVC_SERVICE_TYPE = new ServiceRegistration.ServiceType("com.vmware.vcenter", "hvc");
}
