package com.vmware.vcde.featuremanager.sources;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * initFromSource builds new states; overrideWithSource layers this source onto the given states
 * and returns them.
 */
public interface FeatureStateSource {
    PropertiesConfiguration initFromSource();
    PropertiesConfiguration overrideWithSource(PropertiesConfiguration featureStates);
}
