/*
 * Immutable holder that passes a pooled provider-client factory, an optional dirty-marker DAO and
 * a component configuration to the publishing library. The constructors reject a null factory or
 * configuration, but the DAO may be null.
 */
package com.vmware.vcde.ispublishing;

import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.provider.ComponentConfig;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.query.client.provider.ProviderClient;

public class VsphereIsLibConfig {

	private final PooledAutoCloseFactory<ProviderClient> providerClientAutoCloseFactory;
	private final DirtyMarkerDao dirtyMarkerDao;
	private final ComponentConfig endPointConfig;

	public VsphereIsLibConfig(PooledAutoCloseFactory<ProviderClient> providerClientAutoCloseFactory,
			ComponentConfig endPointConfig) {
		// Delegates with a null DAO, so configs built this way return null from getDirtyMarkerDao.
		this(providerClientAutoCloseFactory, null, endPointConfig);
	}

	public VsphereIsLibConfig(PooledAutoCloseFactory<ProviderClient> providerClientAutoCloseFactory,
			DirtyMarkerDao dirtyMarkerDao,
			ComponentConfig endPointConfig) {
		if (providerClientAutoCloseFactory == null) {
			throw new NullPointerException("providerClientAutoCloseFactory");
		}
		if (endPointConfig == null) {
			throw new NullPointerException("endPointConfig");
		}
		this.providerClientAutoCloseFactory = providerClientAutoCloseFactory;
		this.dirtyMarkerDao = dirtyMarkerDao;
		this.endPointConfig = endPointConfig;
	}

	public PooledAutoCloseFactory<ProviderClient> getProviderClientAutoCloseFactory() {
		return this.providerClientAutoCloseFactory;
	}

	/**
	 * May be null; callers have to handle a config without a DAO.
	 */
	public DirtyMarkerDao getDirtyMarkerDao() {
		return this.dirtyMarkerDao;
	}

	public ComponentConfig getComponentConfig() {
		// Returns the object passed to the constructor as endPointConfig.
		return this.endPointConfig;
	}

}
