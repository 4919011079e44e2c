// Stand-in: data-service binding of the inventory service's tag manager.
package com.vmware.vim.binding.dataservice.tagging;

public interface TagManager {
   /** @return the URI of the default tag scope */
   String queryDefaultScope();
}
