// Stand-in: data-service (inventory service) binding of a qualified XML name.
package com.vmware.vim.binding.dataservice;

/** A qualified XML name: namespace URI and local name. */
public interface QName {
   String getNamespace();

   String getName();
}
