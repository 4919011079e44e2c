package com.vmware.vcde.featuremanager.impl;

import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.featuremanager.sources.FeatureStateSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureManagerCloudImpl extends FeatureManager {

    private static final Logger logger = LoggerFactory
            .getLogger(FeatureManagerCloudImpl.class);

    /**
     * Constructor: create a feature manager for cloud-based environments
     *
     * Finds the default feature-state properties
     *
     * @param featureFilePath the path to the local feature state file
     */
    public FeatureManagerCloudImpl(String featureFilePath) {
        // initial feature defaults from file
        logger.info("About to get initial feature states from local file.");
        // Only the local file is read. If the path is null, missing or a folder, the states are
        // empty and every feature reads as disabled.
        FeatureStateSource fileSource = sourceFactory.newFileSource(featureFilePath);
        featureStates = fileSource.initFromSource();
    }
}
