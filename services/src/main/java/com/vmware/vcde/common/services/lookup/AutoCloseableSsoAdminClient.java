package com.vmware.vcde.common.services.lookup;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

/**
 * used for dispose admin client. the wrapper class is provided to use
 * try-with-resources
 *
 */
public final class AutoCloseableSsoAdminClient implements AutoCloseable {

   /** The logger. */
   private static final Logger logger = LoggerHelper.getLogger(AutoCloseableSsoAdminClient.class.getName());

   private final AdminClient adminClient;

   /**
    * AutoCloseable wrapper for {@link AdminClient} objects.
    *
    * @param adminClient
    *           cannot be null.
    */
   public AutoCloseableSsoAdminClient(AdminClient adminClient) {
      // Null is rejected here so that close() can always call dispose without a null check.
      if (adminClient == null) {
         throw new IllegalStateException("'adminClient' cannot be null");
      }

      this.adminClient = adminClient;
   }

   /**
    * Gets the wrapped {@link AdminClient}.
    *
    * @return the adminClient
    */
   public AdminClient getAdminClient() {
      return adminClient;
   }

   @Override
   public void close() {
      // A failing dispose is only logged, so it does not replace the exception or result of the
      // try-with-resources block.
      try {
         adminClient.dispose();
      } catch (Exception e) {
         logger.warn(e, "Error in disposing AdminClient");
      }
   }
}
