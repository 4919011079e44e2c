package com.vmware.vcde.ispublishing.persist;

import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.ispublishing.VsphereIsLibConfig;
import com.vmware.vcde.ispublishing.provider.ProviderConfigManager;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Class that purges the database of dirty marker records that have an immutability (timestamp) exceeding the configured
 * dirty marker retention period.
 * 
 * @see VsphereIsLibConfig
 */
public class DirtyMarkerPurgerRunnable implements Runnable, ApplicationListener<ContextRefreshedEvent> {

   private static final Logger logger = LoggerHelper.getLogger(DirtyMarkerPurgerRunnable.class.getName());

   @Autowired
   private ProviderConfigManager providerConfigManager;

   @Autowired
   @Qualifier("backgroundExecutorService")
   private BackgroundExecutorService backgroundExecutorService;

   private final DirtyMarkerDao dirtyMarkerDao;

   private final int dirtyMarkerPersistenceHours;

   /**
    * 86400 seconds is 24 hours between the end of one run and the start of the next, whatever the
    * retention period is.
    */
   private final int MONITOR_INTERVAL_SECONDS = 86400; // Default to 1 day

   /**
    * Creates a {@link DirtyMarkerPurgerRunnable} that retrieves a {@link DirtyMarkerDao} from {@code vsphereIsLibConfig} to
    * purge expired dirty marker records from the database. Because of this dependency a {@link DirtyMarkerDao} must be
    * registered with {@code vsphereIsLibConfig}.
    * 
    * @param vsphereIsLibConfig
    *           {@link VsphereIsLibConfig} object used to retrieve a {@link DirtyMarkerDao}; may not be {@code null}.
    * @param dirtyMarkerPersistenceHours
    *           retention period for dirty marker records in hours; must be greater than 0.
    * 
    * @throws NullPointerException
    *            if {@code vsphereIsLibConfig} is {@code null}
    * @throws IllegalArgumentException
    *            if {@code dirtyMarkerPersistenceHours} is less than or equal to 0
    */
   @Autowired
   public DirtyMarkerPurgerRunnable(VsphereIsLibConfig vsphereIsLibConfig, int dirtyMarkerPersistenceHours) {
      if (vsphereIsLibConfig == null) {
         throw new NullPointerException("vsphereIsLibConfig");
      }
      if (dirtyMarkerPersistenceHours <= 0) {
         throw new IllegalArgumentException(
               "Dirty marker persistence duration should be greater than 0. Invalid value specified: "
                     + dirtyMarkerPersistenceHours);
      }
      // The DAO is read once here, so it must already be registered with vsphereIsLibConfig when
      // this bean is created.
      this.dirtyMarkerDao = vsphereIsLibConfig.getDirtyMarkerDao();
      this.dirtyMarkerPersistenceHours = dirtyMarkerPersistenceHours;
   }

   @Override
   public void run() {
      logger.info("Executing Dirty Marker purger job");
      // Cutoff is now minus the retention period. For example, 48 hours at noon deletes markers
      // stamped before noon two days earlier.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.HOUR, -dirtyMarkerPersistenceHours);
      Date deleteDate = cal.getTime();
      try {
         logger.debug("Deleting dirty markers older than date: {0}. Dirty marker persistence duration: {1} hours.",
               deleteDate, dirtyMarkerPersistenceHours);
         dirtyMarkerDao.deleteRecordsOlderThanDate(deleteDate);
      } catch (Exception e) {
         logger.error(e, "Failed to delete dirty markers with a dirty marker persistence duration of: "
               + "{0} hours and deletion date: {1}", dirtyMarkerPersistenceHours, deleteDate);
      }
   }

   @Override
   public void onApplicationEvent(ContextRefreshedEvent event) {
      // Purging is scheduled only when at least one pull provider component is registered, with
      // the first run 10 seconds after the refresh.
      if (!providerConfigManager.getComponents().isEmpty()) {
         backgroundExecutorService.scheduleWithFixedDelay(this, 10, MONITOR_INTERVAL_SECONDS, TimeUnit.SECONDS);
         logger.info("Scheduled DirtyMarkerPurgerRunnable to run every {0} seconds.", MONITOR_INTERVAL_SECONDS);
      } else {
         logger.info("DirtyMarkerPurgerRunnable is not needed");
      }
   }
}
