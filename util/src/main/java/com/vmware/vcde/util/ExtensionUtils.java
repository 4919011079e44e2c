package com.vmware.vcde.util;

import org.apache.commons.lang3.StringUtils;

/**
 * File extension manipulation utility methods
 */
public class ExtensionUtils {

    /** OVF descriptor file extension. */
    public static final String OVF_FILE_EXTENSION = ".ovf";

    /** Certificate file extension. */
    public static final String CERT_FILE_EXTENSION = ".cert";

    /**
     * Extracts the file extension (last part after the last '.' in the string)
     * from the given filePath
     *
     * @param filePath
     *            The file path from which to get the file extension.
     * @return The file extension or null if filePath is empty or without a '.'
     */
    public static String getFileExtension(String filePath) {
        // The extension keeps its leading dot, so "a.tar.gz" gives ".gz" and compares directly
        // with the constants. Any dot counts, even in a directory name: "dir.v1/file" gives
        // ".v1/file".
        if (StringUtils.isNotEmpty(filePath) && filePath.contains(".")) {
            return filePath.substring(filePath.lastIndexOf("."));
        } else {
            return null;
        }
    }

    /**
     * @param fileName
     *            to check for certificate flag
     * @return true if fileName extension is {@value #CERT_FILE_EXTENSION}
     */
    public static boolean isCertificateFile(String fileName) {
        // A null extension never equals the constant, so null or dotless names give false. Case is
        // ignored, so "key.CERT" matches.
        return CERT_FILE_EXTENSION.equalsIgnoreCase(getFileExtension(fileName));
    }

    /**
     * @param fileName
     *            to check for ovf flag
     * @return true if fileName extension is {@value #OVF_FILE_EXTENSION}
     */
    public static boolean isOvfFile(String fileName) {
        return OVF_FILE_EXTENSION.equalsIgnoreCase(getFileExtension(fileName));
    }
}
