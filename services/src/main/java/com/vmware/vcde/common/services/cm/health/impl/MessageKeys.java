/*
 * Message keys for database health results, each backed by its own helper bound to the constant
 * and the "vsphere-cs-lib" bundle. Every lookup goes through that helper, and
 * getVimLocalizableMessage converts the vAPI message into the vim type that health status results
 * carry.
 */
package com.vmware.vcde.common.services.cm.health.impl;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;
import com.vmware.vcde.util.ExceptionConverter;

public enum MessageKeys implements BaseMessageKeys {
    /**
     * Reported when the database connection fails.
     */
    db_connection_failure,

    db_raw_connection_failure,
    /**
     * Reported for database errors that are not recognized as connection
     * failures, and for unsupported database types.
     */
    db_unknown_access_error,

    /**
     * Used for GREEN results and given no arguments.
     */
    db_health_green;

    /**
     * Each constant holds its own helper, so the bundle key and default text come from the
     * constant's identity.
     */
    private final MessageKeysUtil util = new MessageKeysUtil(this, "vsphere-cs-lib");

    @Override
    public String getBundleKey() {
        return util.getBundleKey();
    }

    @Override
    public String getDefault(Object... objects) {
        return util.getDefault(objects);
    }

    @Override
    public LocalizableMessage getLocalizable(Object... objects) {
        return util.getLocalizable(objects);
    }

    public com.vmware.vim.binding.vmodl.LocalizableMessage getVimLocalizableMessage(
        Object... objects) {

        // Builds the vAPI message first with the same arguments, then converts it, so the text
        // matches getLocalizable.
        return ExceptionConverter.convertVApiLocalizableMessageToVimLocalizableMessage(
            getLocalizable(objects));
    }
}
