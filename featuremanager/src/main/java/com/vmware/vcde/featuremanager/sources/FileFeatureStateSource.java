package com.vmware.vcde.featuremanager.sources;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * loads feature states from local file
 */
class FileFeatureStateSource implements FeatureStateSource {
    
    private static final Logger logger = LoggerFactory.getLogger(FileFeatureStateSource.class);

    private String filePath;
    
    /**
     * @param filePath - the path to the local file
     */
    public FileFeatureStateSource(String filePath) {
        this.filePath = filePath;
    }
    
    @Override
    public PropertiesConfiguration initFromSource() {
        return loadFromFile(getFile(filePath));
    }

    @Override
    public PropertiesConfiguration overrideWithSource(PropertiesConfiguration featureStates) {
        // A null input starts from empty states, so the result is never null.
        if (featureStates == null) {
            featureStates = new PropertiesConfiguration(); 
        }
        PropertiesConfiguration overrideProps = loadFromFile(getFile(filePath));
        Iterator<String> iter = overrideProps.getKeys();
        while (iter.hasNext()) {
            String overrideFeatureName = iter.next();
            // store the value in upper case
            String overrideFeatureValue = overrideProps.getString(overrideFeatureName).toUpperCase();
            // setProperty replaces an existing value. addProperty on a present key would keep the
            // VC value alongside, turning the key into a list.
            if (featureStates.getProperty(overrideFeatureName) == null) {
                featureStates.addProperty(overrideFeatureName, overrideFeatureValue);
            } else {
                featureStates.setProperty(overrideFeatureName, overrideFeatureValue);
            }
        }
        return featureStates;
    }
    
    /**
     * Returns null for a null path, a missing file or a directory; loadFromFile turns that null
     * into empty states.
     */
    public File getFile(String featureFilePath) {
        File featureFile;
        try {
            featureFile = new File(featureFilePath);
        } catch (NullPointerException e) {
            logger.error("No feature state file path provided. Ignoring feature state initiation.");
            return null;
        }
        if ((!featureFile.exists()) || featureFile.isDirectory()) {
            logger.error("Feature state defaults file provided ({}) either doesn't exist or is a folder.", featureFile.getPath());
            return null;
        }
        return featureFile;
    }
    
    public PropertiesConfiguration loadFromFile(File featureFile) {
        PropertiesConfiguration props = new PropertiesConfiguration();
        // A missing file gives empty states rather than null, so callers can iterate the keys
        // without checks.
        if (featureFile == null) {
            return props;
        }
        try {
            props.load(featureFile);
        } catch (ConfigurationException e) {
            logger.error("There was an error when populating feature states from {}. Reason: {}",
                    featureFile.getPath(), e.getMessage());
        }
        return props;
    }
}
