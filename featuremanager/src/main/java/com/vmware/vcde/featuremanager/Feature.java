package com.vmware.vcde.featuremanager;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Feature enum is used to register feature names. Each feature specifies the
 * major/minor vSphere version it is tied to and the current internal version,
 * and may list other features it depends on.
 */
public enum Feature {

    /**
     * The first argument is the key looked up in the loaded feature states. No constant here lists
     * dependencies, so every dependency list is empty.
     */
    OVA_SUPPORT("CL_OVA_Support",
            VersionConstants.MAJOR_VERSION_VSPHERE_NEXT,
            VersionConstants.MINOR_VERSION_VSPHERE_GA,
            VersionConstants.INTERNAL_VERSION_DEVELOPMENT),

    PMEM_SUPPORT("PMem",
            VersionConstants.MAJOR_VERSION_VSPHERE_NEXT,
            VersionConstants.MINOR_VERSION_VSPHERE_GA,
            VersionConstants.INTERNAL_VERSION_DEVELOPMENT),

    PMEM_DISK_SUPPORT("PMemDisk",
            VersionConstants.MAJOR_VERSION_VSPHERE_NEXT,
            VersionConstants.MINOR_VERSION_VSPHERE_GA,
            VersionConstants.INTERNAL_VERSION_DEVELOPMENT),

    VBS_SUPPORT("hardwareV14_vbs",
            VersionConstants.MAJOR_VERSION_VSPHERE_NEXT,
            VersionConstants.MINOR_VERSION_VSPHERE_GA,
            VersionConstants.INTERNAL_VERSION_DEVELOPMENT),


    VMTX_SUPPORT("CL_Native_VMTX",
        VersionConstants.MAJOR_VERSION_VSPHERE_NEXT,
        VersionConstants.MINOR_VERSION_VSPHERE_GA,
        VersionConstants.INTERNAL_VERSION_DEVELOPMENT),

    VMTX_SUPPORT_PHASE2("CL_Native_VMTX_Phase2",
        VersionConstants.MAJOR_VERSION_VSPHERE_NEXT,
        VersionConstants.MINOR_VERSION_VSPHERE_GA,
        VersionConstants.INTERNAL_VERSION_DEVELOPMENT),

    VMTX_SYNC("CL_VMTX_Sync",
        VersionConstants.MAJOR_VERSION_VSPHERE_NEXT,
        VersionConstants.MINOR_VERSION_VSPHERE_GA,
        VersionConstants.INTERNAL_VERSION_DEVELOPMENT);


    private final String name;
    private final String majorVersion;
    private final String minorVersion;
    private final String internalVersion;
    private final Feature[] dependencies;

    private static class VersionConstants {
        private static final String MAJOR_VERSION_VSPHERE_NEXT = "6.6";
        private static final String MINOR_VERSION_VSPHERE_GA = "GA";

        private static final String INTERNAL_VERSION_DEVELOPMENT = "development";
    }

    /**
     * Varargs give an empty array when no dependencies are passed, so the loop over dependencies
     * needs no null check.
     */
    Feature(String featureName, String majorVersion, String minorVersion, String internalVersion, Feature... dependencies) {
        this.name = featureName;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.internalVersion = internalVersion;
        this.dependencies = dependencies;
    }

    public String getName() {
        return name;
    }

    public String getMajorVersion() {
        return majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public String getInternalVersion() {
        return internalVersion;
    }

    /**
     * Walks transitive dependencies breadth-wise. PriorityQueue works because enums compare by
     * ordinal, so the lowest-ordinal queued feature is expanded first. Each feature appears at
     * most once in the result, in the order it was found.
     */
    public List<Feature> getDependencyList() {
        List<Feature> depList = new ArrayList<>();
        Queue<Feature> depQ = new PriorityQueue<>();
        //Start to process our immediate dependencies.
        processDependency(depList, depQ, this);
        //Process each dependency we've come across.
        while (!depQ.isEmpty()) {
            Feature currentDep = depQ.poll();
            processDependency(depList, depQ, currentDep);
        }
        return depList;
    }

    private void processDependency(List<Feature> depList, Queue<Feature> depQ, Feature currentDep) {
        for (Feature dep : currentDep.dependencies) {
            // Checking the list before queueing means each feature is queued only once, so a
            // dependency cycle still ends.
            if (!depList.contains(dep)) {
                depQ.offer(dep);
                depList.add(dep);
            }
        }
    }
}
