// Stand-in: listener of the ACL cache of the inventory-service authorization client.
package com.vmware.cis.authorization.client;

import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;

import java.util.Map;

/** Maps are keyed by document URI (as a string); the values are that document's ACL list. */
public interface ClientCacheListener {
   /** The cache changed: the whole cache before and after the change. */
   void notifyCacheUpdate(Map<String, AccessControl[]> oldCache, Map<String, AccessControl[]> newCache);

   /** The cache was loaded by the client's init(). */
   void notifyInitComplete(Map<String, AccessControl[]> cache);
}
