// Stand-in: access-control binding of the inventory service: the ACL list of one document.
package com.vmware.vim.binding.impl.dataservice.accesscontrol;

import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.dataservice.accesscontrol.AclMapping;

import java.net.URI;
import java.util.Arrays;

public class AclMappingImpl implements AclMapping {
   private final URI document;
   private final AccessControl[] accessControlList;

   public AclMappingImpl(URI document, AccessControl[] accessControlList) {
      this.document = document;
      this.accessControlList = accessControlList;
   }

   @Override
   public URI getDocument() {
      return document;
   }

   @Override
   public AccessControl[] getAccessControlList() {
      return accessControlList;
   }

   @Override
   public String toString() {
      return "AclMapping{" + document + ", " + Arrays.toString(accessControlList) + "}";
   }
}
