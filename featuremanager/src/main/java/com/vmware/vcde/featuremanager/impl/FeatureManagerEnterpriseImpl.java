package com.vmware.vcde.featuremanager.impl;

import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.featuremanager.sources.FeatureStateSource;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureManagerEnterpriseImpl extends FeatureManager {

    private static final Logger logger = LoggerFactory
            .getLogger(FeatureManagerEnterpriseImpl.class);

    /** Constructor: Initialize feature manager for an on-premise VC environment
     *  given the default feature file path
     *  Load feature defaults from VC and then allow the local file path to overwrite
     * @param featureFilePath the path to the local feature state file
     **/
    public FeatureManagerEnterpriseImpl(String featureFilePath) {
        // initial feature defaults from VC
        logger.info("About to get initial feature states from VC.");
        // VC must load first because the file source then overrides it, so a local entry wins over
        // the VC value for the same key.
        FeatureStateSource vcSource = sourceFactory.newVCSource();
        featureStates = vcSource.initFromSource();
        
        // allow any defaults from local properties file to overwrite VC values
        logger.info("About to override feature states from local file.");
        FeatureStateSource fileSource = sourceFactory.newFileSource(featureFilePath);
        featureStates = fileSource.overrideWithSource(featureStates);
        
        // The trace covers every loaded key. The info loop below covers only Feature constants,
        // which read as disabled when no source supplied their key.
        for (Map.Entry<String, Boolean> entry : list().entrySet()) {
            logger.trace("Feature {} enabled status: {}", entry.getKey(), entry.getValue());
        }
        //log the state of each feature
        for (Feature feature : Feature.values()) {
            logger.info("Feature {} enabled status: {}", feature.getName(), isEnabled(feature));
        }
    }

}
