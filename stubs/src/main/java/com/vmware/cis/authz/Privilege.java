// Stand-in: binding of the authorization vAPI service of the management platform (no registry
// serves it).
package com.vmware.cis.authz;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

import java.util.List;

/** The privilege service: checks of effective privileges. */
public interface Privilege extends Service, PrivilegeTypes {

   /** Answers whether the principal holds every one of the privileges on the resource. */
   void hasPrivileges(QuerySpec spec, List<String> privileges, AsyncCallback<Boolean> asyncCallback);
}
