package com.vmware.vcde.featuremanager.sources;

public class FeatureStateSourceFactory {
    
    /**
     * The path is not checked here; a null or unusable one later yields empty states.
     */
    public FeatureStateSource newFileSource(String filePath) {
        return new FileFeatureStateSource(filePath);
    }
    
    public FeatureStateSource newVCSource() {
        return new VCFeatureStateSource();
    }
}
