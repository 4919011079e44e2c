package com.vmware.vcde.featuremanager.sources;

import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vim.featurestateswitch.FeatureState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * loads the feature states from the vCenter FeatureState getters
 */
class VCFeatureStateSource implements FeatureStateSource {
    
    private static final Logger logger = LoggerFactory.getLogger(VCFeatureStateSource.class);

    @Override
    public PropertiesConfiguration initFromSource() {
        logger.info("Initializing FeatureState");
        // FeatureState is initialized before its getters are read reflectively below.
        FeatureState.init();
        logger.info("Initializing vCenter FeatureStateSource based on FeatureState values");

        PropertiesConfiguration configuration = new PropertiesConfiguration();
        // Only public static methods named get* are read. getClass is an instance method and is
        // skipped.
        for(Method method : FeatureState.class.getMethods()){
            // Check if the method is a public static getter
            if(Modifier.isStatic(method.getModifiers())
                    && Modifier.isPublic(method.getModifiers())
                    && method.getName().startsWith("get")) {
                // Drops the "get" prefix to form the key, e.g. getPMem becomes PMem, so Feature
                // names must match the getter names minus the prefix.
                String name = method.getName().substring(3);
                Boolean enabled;
                try {
                    enabled = (Boolean) method.invoke(null);
                } catch(IllegalAccessException | InvocationTargetException e){
                    // A getter that throws counts as disabled rather than aborting the whole load.
                    enabled = false;
                }
                String value = enabled ? FeatureManager.ENABLED : FeatureManager.DISABLED;
                configuration.addProperty(name, value);
            }
        }
        logger.info("vCenter FeatureStateSource initialized");
        return configuration;
    }

    @Override
    public PropertiesConfiguration overrideWithSource(PropertiesConfiguration featureStates) {
        // VC has nothing to override; the input passes through, and a null input becomes empty
        // states.
        return featureStates != null ? featureStates : new PropertiesConfiguration();
    }
}
