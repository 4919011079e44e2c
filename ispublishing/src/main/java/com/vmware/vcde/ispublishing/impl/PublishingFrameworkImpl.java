/*
 * Passes publishing-framework calls to the ProviderConfigManager given at construction, adding
 * only null checks and a guard against duplicate registration. Registration first looks up
 * settings by component id; if some already exist, it logs and returns without replacing them,
 * otherwise it adds the component. Lookups, the component list, the product name and
 * unregistration go straight to the manager.
 */
package com.vmware.vcde.ispublishing.impl;

import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.exceptions.FailedToUnregisterProviderException;
import com.vmware.vcde.ispublishing.provider.ProviderConfigManager;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Publishing Framework (PF) instance that registers, looks up and unregisters pull provider components
 * through the ProviderConfigManager.
 */
public class PublishingFrameworkImpl implements PublishingFramework {

    /**
     * The logger is named after the PublishingFramework interface, so these messages appear under
     * that name.
     */
    private static final Logger logger = LoggerHelper.getLogger(PublishingFramework.class.getName());

    private final ProviderConfigManager providerConfigManager;

    @Autowired
    public PublishingFrameworkImpl(ProviderConfigManager providerConfigManager) {
        if (providerConfigManager == null) {
            throw new NullPointerException("providerConfigManager cannot be null");
        }
        this.providerConfigManager = providerConfigManager;
    }

    @Override
    public String getPullProviderId() {
        return providerConfigManager.getProviderId();
    }

    @Override
    public void registerPullProviderComponent(PullProviderComponentSettings componentSettings) {
        if (componentSettings == null) {
            throw new NullPointerException("componentSettings cannot be null");
        }

        // Duplicates are detected by component id alone: registering different settings under an
        // id that is already known is ignored, and the earlier settings stay in place.
        PullProviderComponentSettings existingComponent = providerConfigManager.getPullProviderSettings(componentSettings
                .getComponentId());
        if (existingComponent != null) {
            logger.debug(
                    "Provider {0}:{1} already registered with the publishing framework. Ignoring registration request.",
                    componentSettings.getProductName(), componentSettings.getComponentId());
            return;
        }

        providerConfigManager.addPullProviderComponent(componentSettings);
        logger.debug("Registered provider {0}:{1} with the publishing framework.",
                componentSettings.getProductName(), componentSettings.getComponentId());
    }

    @Override
    public PullProviderComponentSettings getPullProviderComponentSettings(String componentId) {
        return providerConfigManager.getPullProviderSettings(componentId);
    }

    @Override
    public List<String> getPullProviderComponents() {
        return providerConfigManager.getComponents();
    }

    @Override
    public void unregisterProviderComponent(String componentId) throws FailedToUnregisterProviderException {
        // No null check is made here; any failure comes from the manager as the declared
        // exception.
        providerConfigManager.removeProviderComponent(componentId);
    }

    @Override
    public String getProductName() {
        return providerConfigManager.getProductName();
    }
}
