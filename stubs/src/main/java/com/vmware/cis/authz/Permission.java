// Stand-in: binding of the authorization vAPI service of the management platform (no registry
// serves it).
package com.vmware.cis.authz;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;

import java.util.List;

/** The permission service: permissions stored, listed and deleted. */
public interface Permission extends Service, PermissionTypes {

   /** Creates (or replaces) the principal's permission on the resource; answers its id. */
   void create(CreateSpec spec, AsyncCallback<String> asyncCallback);

   void queryDetail(QuerySpec spec, AsyncCallback<List<Info>> asyncCallback);

   /** Fails with NotFound when there is no permission of that id. */
   void delete(String permissionId, AsyncCallback<Void> asyncCallback);
}
