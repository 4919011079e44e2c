/*
 * Lists the keys of the general error messages; each constant resolves against the
 * "vsphere-cs-lib" bundle through its own MessageKeysUtil.
 */
package com.vmware.vcde.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Keys of the general error messages of the utilities.
 *
 * All keys must be added here, no direct use of strings allowed.
 */
public enum MessageKeys implements BaseMessageKeys {
   /**
    * A constant's name is part of its bundle key (not_found becomes
    * com.vmware.vcde.util.MessageKeys.not_found), so renaming a constant means renaming its bundle
    * entry too.
    */
   customization_fault,
   duplicate_name,
   error,
   internal_error,
   internal_server_error,
   invalid_argument,
   invalid_name,
   invalid_request,
   invalid_state,
   managed_object_not_found,
   method_not_found,
   migration_fault,
   not_found,
   not_implemented,
   not_supported,
   operation_canceled,
   resource_busy,
   resource_in_use,
   resource_not_accessible,
   server_busy,
   task_in_progress,
   unable_to_allocate_resource,
   unauthenticated,
   unauthenticated_reason,
   unauthorized,
   unhandled_error,
   vm_config_fault;

   /**
    * This initializer runs while each constant is still being built; MessageKeysUtil reads only
    * name() and the declaring class, which are already set.
    */
   private final MessageKeysUtil util = new MessageKeysUtil(this, "vsphere-cs-lib");

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(Object... args) {
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(Object... args) {
      return util.getLocalizable(args);
   }
}
