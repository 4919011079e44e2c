// Stand-in: access-control binding of the inventory service: the ACL list of one document.
package com.vmware.vim.binding.dataservice.accesscontrol;

import java.net.URI;

public interface AclMapping {
   URI getDocument();

   AccessControl[] getAccessControlList();
}
