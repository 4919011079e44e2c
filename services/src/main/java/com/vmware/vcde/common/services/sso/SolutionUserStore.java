package com.vmware.vcde.common.services.sso;

import com.vmware.vsphere.common.authz.SolutionIdentity;

/**
 * Store information for handling a key and certificate used to validate vCDE solution user
 *
 */
public interface SolutionUserStore extends SolutionIdentity{


   /**
    * Get owner id associated with solution user.
    *
    * @return
    */
   String getOwnerId();

   /**
    * Get Name associated with vC service running on this VM.
    *
    * @return
    */
   String getVpxdSolutionUserName();

}
