package com.vmware.vcde.common.services.authorization;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;
import com.vmware.vcde.util.ExceptionConverter;

/**
 * Keys used by common services for REST error formatting.
 *
 * All keys must be added here, no direct use of strings allowed.
 */
public enum MessageKeys implements BaseMessageKeys {
    permission_denied,
    permission_error,
    role_not_found,
    unexpected_authz_error,
    resource_type_not_supported,
    invalid_permission,
    service_unavailable,
    unhandled_error,
    /**
     * The lone semicolon ends the constant list, so new keys go above it.
     */
    ;

    /**
     * The project name of the components library. Defined here so that
     * callsites don't need to duplicate it.
     */
    private static final String COMMON_SERVICES_PROJECT_NAME =
            "vsphere-cs-lib";

    /**
     * Each constant gets its own helper bound to itself and the common services project name, so
     * every key resolves within the same project.
     */
    private final MessageKeysUtil util = new MessageKeysUtil(this, COMMON_SERVICES_PROJECT_NAME);


    /**
     * @return The bundle key. Delegated to the internal isntance.
     */
    @Override
    public String getBundleKey() {
        return util.getBundleKey();
    }

    /**
     * Retrieves the message for the bundle key, with arguments formatted into the string. Delegated to the internal instance.
     *
     * @param args The used to format the message. Optional.
     * @return A string of the formatted string.
     */
    @Override
    public String getDefault(Object... args) {
        return util.getDefault(args);
    }

    /**
     * Retrieves the localizable message for the bundle key with arguments formatted into the message. Delegated to the internal instance.
     *
     * @param args
     * @return The localizable message.
     */
    @Override
    public LocalizableMessage getLocalizable(Object... args) {
        return util.getLocalizable(args);
    }

    /**
     * Retrieves a VIM binding localizable message.
     * 
     * @param args
     *            The arguments to be formatted into the message.
     * @return The vim equivalent of the string.
     */
    public com.vmware.vim.binding.vmodl.LocalizableMessage getVimLocalizableMessage(Object... args) {
        // The vAPI message is built first and then converted, so both message forms carry the same
        // key and arguments.
        return ExceptionConverter.convertVApiLocalizableMessageToVimLocalizableMessage(getLocalizable(args));
    }
}
