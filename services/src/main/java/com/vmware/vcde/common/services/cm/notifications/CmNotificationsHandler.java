package com.vmware.vcde.common.services.cm.notifications;

/**
 * Classes implementing this interface should handle CM notifications
 * (ServiceHealth Change, Topology changes etc.)
 */
public interface CmNotificationsHandler {
   /**
    * Handles CM notifications.
    */
   void handleNotifications();
}
