/*
 * Keeps one shared flag that turns true when Hibernate reports a committed insert or update of a
 * DirtyMarkerModel entity, and lets a poller read it or read and clear it in one atomic step. The
 * flag starts true, so the first read after startup reports possible new markers. Callbacks for
 * failed commits leave it unchanged.
 */
package com.vmware.vcde.ispublishing.persist;

import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;

public class DirtyMarkerMonitorImpl
      implements DirtyMarkerMonitor, PostCommitInsertEventListener, PostCommitUpdateEventListener {

   private static final long serialVersionUID = 1L;

   private static final Logger logger = LoggerHelper.getLogger(DirtyMarkerMonitorImpl.class.getName());

   /**
    * {@link Boolean} to indicate that dirty markers have been inserted and have not be queried
    */
   private volatile AtomicBoolean flag = new AtomicBoolean(true);

   @Override
   public boolean hasNewDirtyMarker(boolean reset) {
      if (reset) {
         // getAndSet reads and clears in one step, so a marker committed between a separate read
         // and clear cannot be lost.
         return flag.getAndSet(false);
      }
      return flag.get();
   }

   @Override
   public void onPostUpdate(PostUpdateEvent event) {
      onSaveOrUpdate(event.getEntity());
   }

   @Override
   public void onPostInsert(PostInsertEvent event) {
      onSaveOrUpdate(event.getEntity());
   }

   /** A failed commit wrote nothing, so it leaves the flag as it is. */
   @Override
   public void onPostInsertCommitFailed(PostInsertEvent event) {
   }

   @Override
   public void onPostUpdateCommitFailed(PostUpdateEvent event) {
   }

   @Override
   public boolean requiresPostCommitHanding(EntityPersister persister) {
      // Returning true for every persister makes post-commit callbacks arrive for all entity
      // types; onSaveOrUpdate does the filtering.
      return true;
   }

   private void onSaveOrUpdate(Object entity) {
      logger.trace("{0} save or updated", entity.getClass());
      // compareAndSet only moves false to true: an already-true flag stays true, and a non-marker
      // entity writes false over false, so other entities never clear a pending signal.
      flag.compareAndSet(false, entity instanceof DirtyMarkerModel);
   }

}
