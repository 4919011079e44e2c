// Stand-in: principal discovery of the SSO admin library (needs a logged-in SSO client).
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;

import java.util.Set;

public interface PrincipalDiscovery {

   /** Every group the principal is a member of, directly or through other groups. */
   Set<Group> findNestedParentGroups(PrincipalId principal) throws InvalidPrincipalException;
}
