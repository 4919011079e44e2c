// Stand-in: binding of the data service of the management platform (no registry serves it).
package com.vmware.cis.data;

import com.vmware.vapi.bindings.Service;

/** Queries over the resources the data service knows. */
public interface ResourceModel extends Service, ResourceModelTypes {

   ResultSet query(QuerySpec querySpec);
}
