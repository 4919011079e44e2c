package com.vmware.vsphere.common.impl;

import com.vmware.vapi.security.PrincipalId;

/**
 * A user or group known by name and domain.
 */
public class PrincipalIdImpl extends PrincipalId {

   /**
    * Makes PrincipalId constructible by passing name and domain to the superclass, and adds
    * nothing else.
    */
   public PrincipalIdImpl(String name, String domain) {
      super(name, domain);
   }
}
