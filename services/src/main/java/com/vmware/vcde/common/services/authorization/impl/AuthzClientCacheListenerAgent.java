/*
 * Relays authorization client cache events to at most one registered listener; both callbacks do
 * nothing until a listener has been added.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authorization.client.ClientCacheListener;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;

import java.util.Map;

/**
 * Agent for all authz client cache listeners in the vcde system.
 */
public class AuthzClientCacheListenerAgent implements ClientCacheListener {

    /**
     * Package-private field; it holds a single listener, not a list.
     */
    ClientCacheListener vdcClientCacheListener;

    @Override
    public void notifyCacheUpdate(Map<String, AccessControl[]> oldCache, Map<String, AccessControl[]> newCache) {
        if (vdcClientCacheListener != null) {
            vdcClientCacheListener.notifyCacheUpdate(oldCache, newCache);
        }
    }

    @Override
    public void notifyInitComplete(Map<String, AccessControl[]> cache) {
        if (vdcClientCacheListener != null) {
            vdcClientCacheListener.notifyInitComplete(cache);
        }
    }

    /**
     * A later call replaces the earlier listener, and passing null turns forwarding off.
     */
    public void addVdcAuthzClientCacheListener(ClientCacheListener vdcClientCacheListener) {
        this.vdcClientCacheListener = vdcClientCacheListener;
    }
}
