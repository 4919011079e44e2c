package com.vmware.vcde.featuremanager;

import com.vmware.vcde.featuremanager.sources.FeatureStateSourceFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the feature states collected from the available sources.
 *
 * Subclasses initialize the feature states, which are then kept in
 * featureStates and queried through this class.
 */
public abstract class FeatureManager {

    private static final Logger logger = LoggerFactory.getLogger(FeatureManager.class);

    /**
     * These string constants are used to define the states a feature can be in.
     *
     * Do note: For default loading, these states are case insensitive.
     *
     */
    public static final String ENABLED  = "ENABLED";
    public static final String DISABLED = "DISABLED";

    /**
     * Stays null until a subclass constructor assigns it, and isEnabled and list both need it set.
     */
    protected PropertiesConfiguration featureStates = null;

    protected FeatureStateSourceFactory sourceFactory = new FeatureStateSourceFactory();

    /**
     * @return whether the given feature is enabled; false for a null or unknown feature
     */
    public boolean isEnabled(Feature feature) {
        if (feature == null) {
            return false;
        }
        // A missing key defaults to DISABLED. The comparison ignores case, so "enabled" counts,
        // but any other value such as "true" reads as false.
        String state = featureStates.getString(feature.getName(), DISABLED);
        logger.trace("Feature {} has state: {}", feature.getName(), state);
        return ENABLED.equalsIgnoreCase(state);
    }

    /**
     * List all features as boolean values correspondingly.
     *
     * @return featureStateMap The map of all features from featureStates,
     *      in which feature name is key and boolean is value.
     */
    public Map<String, Boolean> list() {
        Map<String, Boolean> featureStateMap = new HashMap<>();
        // Every loaded key is listed, including keys no Feature constant names. Values other than
        // ENABLED map to false.
        Iterator<String> iter = featureStates.getKeys();
        while (iter.hasNext()) {
            String feature = iter.next();
            featureStateMap.put(feature, ENABLED.equalsIgnoreCase(featureStates.getString(feature)));
        }
        return featureStateMap;
    }
}
