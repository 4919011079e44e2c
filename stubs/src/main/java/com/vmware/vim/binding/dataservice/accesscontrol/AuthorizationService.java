// Stand-in: data-service binding of the inventory service's authorization service.
package com.vmware.vim.binding.dataservice.accesscontrol;

import com.vmware.vim.vmomi.core.Future;

public interface AuthorizationService {
   /**
    * Starts the query of the privileges the user or one of the groups holds through the global
    * permissions; the privilege ids (or the fault) arrive through the future.
    */
   void getUserGlobalPrivileges(String user, String[] groups, Future<String[]> result);
}
