/*
 * Ehcache event listener that, for each event it receives, shuts down the authorization client and
 * provider client in the entry's old value, using the pooling config's shutdown helper.
 */
package com.vmware.vcde.common.services.authorization.impl;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vim.query.client.provider.ProviderClient;

import org.apache.commons.lang3.tuple.Pair;
import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;

/**
 * {@code ExpiredItemCleanserCacheEventListener} shuts down the authorization clients held by cache entries on cache events.
 *
 */
public class ExpiredItemCleanserCacheEventListener implements CacheEventListener<String, Pair<AuthorizationServiceClient, ProviderClient>> {

    @Override
    public void onEvent(CacheEvent<? extends String, ? extends Pair<AuthorizationServiceClient, ProviderClient>> cacheEvent) {
        ClientPoolingAuthorizationConfig.shutDownAuthorizationClient(cacheEvent.getOldValue());
    }
}
