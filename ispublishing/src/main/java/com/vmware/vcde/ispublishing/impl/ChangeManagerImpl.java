/*
 * Records create, edit and delete changes to resources as dirty-marker rows and writes them to the
 * database away from the caller's thread. Each mark call first adjusts authorization for creates
 * and deletes and records on each marker whether that worked. It then turns the markers into DAO
 * model instances and appends them as one batch to a shared deque. The executor built in the
 * constructor drains the deque from the head, so batches are inserted in the order they were
 * queued. A connection failure leaves the head batch in place and retries after five seconds,
 * while any other failure drops that batch.
 */
package com.vmware.vcde.ispublishing.impl;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.concurrent.impl.ExecutorFactory;
import com.vmware.vcde.ispublishing.AuthorizationPublishingUtil;
import com.vmware.vcde.ispublishing.ChangeManager;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.hibernate.exception.JDBCConnectionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ChangeManagerImpl implements ChangeManager {
   
   private static final Logger logger = LoggerHelper.getLogger(ChangeManagerImpl.class.getName());
   
   private final DirtyMarkerDao dirtyMarkerDao;
   /**
    * Model type read from the DAO once, in the constructor, and checked there to implement
    * DirtyMarkerModel.
    */
   private final Class<?> modelClass;
   private AuthorizationPublishingUtil authzHandler;
   /**
    * Batches waiting to be inserted, one list per mark call. Callers add at the tail from any
    * thread while the queue task peeks and removes at the head, so the concurrent deque lets both
    * sides work without locking.
    */
   private ConcurrentLinkedDeque<List<DirtyMarkerModel>> queuedDirtyMarkerModels = new ConcurrentLinkedDeque<>();
   
   @Qualifier("backgroundExecutorService")
   @Autowired
   private BackgroundExecutorService backgroundExecutor;
   /**
    * Runs every QueueTask. It is created with a size of one, so database inserts for this manager
    * are not run side by side.
    */
   private ExecutorService executor;
   private final long SHUTDOWN_TIMEOUT_MSECS = 2000;
   /**
    * Delay of 5000 ms before a batch whose insert hit a connection failure is tried again.
    */
   private static final int QUEUE_ERROR_DELAY_MILLSECONDS = 1000 * 5;
   
   @Autowired
   public void setAuthorizationPublishingUtil(AuthorizationPublishingUtil authzHandler) {
      this.authzHandler = authzHandler;
   }

   /**
    * Creates a change manager whose DAO model class must implement DirtyMarkerModel; queued markers are
    * written to the database by a single-threaded executor.
    */
   public ChangeManagerImpl(DirtyMarkerDao dirtyMarkerDao) {
      // Fails fast here, because getModelClass below would otherwise dereference a null DAO.
      if (dirtyMarkerDao == null) {
         throw new NullPointerException("dirtyMarkerDao");
      }
      this.dirtyMarkerDao = dirtyMarkerDao;
      this.modelClass = dirtyMarkerDao.getModelClass();

      // Rejecting a wrong model type here means the cast to DirtyMarkerModel when markers are
      // converted cannot fail for that reason later.
      if (!DirtyMarkerModel.class.isAssignableFrom(modelClass)) {
         throw new IllegalArgumentException(
               String.format("'%s' does not implement interface '%s'", modelClass.getName(),
                     DirtyMarkerModel.class.getName()));
      }
      // The pool name combines the model's simple name with this instance's hash code. For
      // example, "Foo" and 12345 give "Foo12345-pool", so pools of different managers can be told
      // apart.
      executor = ExecutorFactory.createExecutor(new StringBuilder()
               .append(modelClass.getSimpleName())
               .append(hashCode())
               .append("-pool").toString(), 1);
   }
   
   @PreDestroy
   public void destroy() {
      if (executor != null) {
         // shutdownNow interrupts a running insert and discards QueueTasks that have not started,
         // then waits up to 2000 ms for the worker to stop.
         executor.shutdownNow();
         try {
            executor.awaitTermination(SHUTDOWN_TIMEOUT_MSECS, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread running shutdown still sees the
            // interruption.
            Thread.currentThread().interrupt();
         }
      }
   }

   @Override
   public <T extends Structure> void markAsCreated(Class<T> bindingClass,
         String providerId, String resourceId) {
      // Delegates with no opaque data.
      markAsCreated(bindingClass, providerId, resourceId, null);
   }
   
   @Override
   public <T extends Structure> void markAsCreated(Class<T> bindingClass,
         String providerId, String resourceId, byte[] opaqueData) {
      DirtyMarker<T> dirtyMarker = new DirtyMarker<T>(bindingClass, providerId, resourceId, opaqueData);
      markAsCreated(Arrays.asList(dirtyMarker));
   }

   @Override
   public <T extends Structure> void markAsCreated(Collection<DirtyMarker<T>> dirtyMarkers) {
      // Authorization is attempted per marker, so one failure does not stop the rest of the
      // collection from being processed.
      for(DirtyMarker<T> dirtyMarker : dirtyMarkers){
         boolean success = false;
         try{         
            // Any exception is swallowed so the marker is still queued; permissionAssigned then
            // stays false, recording that default authorization was not set.
            authzHandler.setDefaultAuthorization(dirtyMarker.getBindingClass(), dirtyMarker.getComponentId(), dirtyMarker.getResourceId());
            success = true;
         }
         catch(Exception ex){
           // permission could not be assigned; recorded on the marker below
         }
         dirtyMarker.setChangeType(ChangeType.CREATE);
         dirtyMarker.setPermissionAssigned(success);
      }
      // The whole collection becomes a single batch in the queue.
      insertDirtyMarker(dirtyMarkers);
   }

   @Override
   public <T extends Structure> void markAsModified(Class<T> bindingClass, String providerId, String resourceId) {
      markAsModified(bindingClass, providerId, resourceId, null);
   }

   @Override
   public <T extends Structure> void markAsModified(Class<T> bindingClass, String providerId, String resourceId,
         byte[] opaqueData) {
      DirtyMarker<T> dirtyMarker = new DirtyMarker<T>(bindingClass, providerId, resourceId, opaqueData);
      markAsModified(Arrays.asList(dirtyMarker));      
   }

   @Override
   public <T extends Structure> void markAsModified(Collection<DirtyMarker<T>> dirtyMarkers) {
      for(DirtyMarker<T> dirtyMarker : dirtyMarkers){
         dirtyMarker.setChangeType(ChangeType.EDIT);
         // Edits make no authorization call, so they are always flagged as having their permission
         // assigned.
         dirtyMarker.setPermissionAssigned(true);
      }      
      insertDirtyMarker(dirtyMarkers);
   }
   
   @Override
   public <T extends Structure> void markAsDeleted(Class<T> bindingClass, String providerId, String resourceId) {
      markAsDeleted(bindingClass, providerId, resourceId, null);
   }
   
   @Override
   public <T extends Structure> void markAsDeleted(Class<T> bindingClass, String providerId, String resourceId,
         byte[] opaqueData) {
      DirtyMarker<T> dirtyMarker = new DirtyMarker<T>(bindingClass, providerId, resourceId, opaqueData);
      markAsDeleted(Arrays.asList(dirtyMarker));   
   }
   
   @Override
   public <T extends Structure> void markAsDeleted(Collection<DirtyMarker<T>> dirtyMarkers) {
      for(DirtyMarker<T> dirtyMarker : dirtyMarkers){
         boolean success = false;
         try{
            // If removal fails, the DELETE marker is still queued, with permissionAssigned set to
            // false.
            authzHandler.removeAuthorization(dirtyMarker.getBindingClass(), dirtyMarker.getComponentId(), dirtyMarker.getResourceId());
            success = true;
         }
         catch(Exception ex){
           // authorization could not be removed; recorded on the marker below
         }
         dirtyMarker.setChangeType(ChangeType.DELETE);
         dirtyMarker.setPermissionAssigned(success);
      }   
      insertDirtyMarker(dirtyMarkers);     
   }

   private <T extends Structure> void insertDirtyMarker(Collection<DirtyMarker<T>> markers) {
      Class<?> modelClass = dirtyMarkerDao.getModelClass();

      List<DirtyMarkerModel> dirtyMarkerModels = new ArrayList<>(markers.size());
      for (DirtyMarker<T> marker : markers) {
         final DirtyMarkerModel dirtyMarker;
         try {
            // Needs an accessible no-arg constructor. A failure throws before anything is queued,
            // so none of this batch reaches the database.
            dirtyMarker = (DirtyMarkerModel) modelClass.newInstance();
         } catch (Exception e) {
            throw new IllegalArgumentException("Failed to instantiate DirtyMarker implementation", e);
         }

         // The guard skips getCanonicalName and message formatting when trace logging is off.
         if (logger.isTraceEnabled()) {
            logger.trace("Generating {0} dirty marker for providerId={1}, resourceId={2}, bindingClass={3}",
                  marker.getChangeType(), marker.getComponentId(), marker.getResourceId(), marker.getBindingClass()
                        .getCanonicalName());
         }
         dirtyMarker.setProviderId(marker.getComponentId());
         dirtyMarker.setResourceId(marker.getResourceId());
         dirtyMarker.setBindingClassName(marker.getBindingClass().getCanonicalName());
         dirtyMarker.setChangeType(marker.getChangeType().toString());
         // The timestamp is the time the change was queued, not the time of the later database
         // write.
         dirtyMarker.setTimestamp(new Date());
         dirtyMarker.setPermissionAssigned(marker.isPermissionAssigned());

         // The owner is read here, on the caller's thread, before the batch goes to the executor.
         // It is stored as "name@domain" and left unset when there is no principal.
         PrincipalId userId = SecurityContextHolder.getPrincipalId();
         if(userId != null ){
            dirtyMarker.setOwner(new StringBuilder().append(userId.getName() ).append("@").append(userId.getDomain()).toString() );
         }
         dirtyMarker.setOpaqueData(marker.getOpaqueData());

         dirtyMarkerModels.add(dirtyMarker);
      }
      // The batch is queued before the task is submitted so the task is sure to find it. Any task
      // drains the whole deque, so later tasks may find it empty and return at once.
      this.queuedDirtyMarkerModels.add(dirtyMarkerModels);
      executor.submit(new QueueTask());
   }

   
   private void insertIntoDb() {
      List<DirtyMarkerModel> modelList;
      // peek rather than poll keeps the batch at the head until its insert attempt is done, so a
      // connection failure leaves it in place for the retry.
      while((modelList = queuedDirtyMarkerModels.peek()) != null) {
         try {
            dirtyMarkerDao.insert(modelList);
         } catch(JDBCConnectionException e) {
            logger.error(e, "Inserting dirty markers failed. Will re-try. Queue size: {0}.", queuedDirtyMarkerModels.size());
            // The retry is scheduled on the shared background executor and, after the delay, hands
            // a new QueueTask back to this manager's executor. Returning stops the drain, so later
            // batches wait behind the failed one and order is kept.
            backgroundExecutor.schedule(new Runnable() {
               @Override
               public void run() {
                  executor.execute(new QueueTask());
               }
            }, QUEUE_ERROR_DELAY_MILLSECONDS, TimeUnit.MILLISECONDS);
            return;
         } catch(Exception e) {
            // Any other error is logged and the batch is then removed below, so it is never
            // retried.
            logger.fatal(e, "Inserting dirty markers failed: {0}.", modelList);
         }
         queuedDirtyMarkerModels.poll();
      }      
   }
   
   /**
    * Wraps insertIntoDb so exceptions are logged; the Future returned by submit is discarded and
    * would otherwise hide them.
    */
   private class QueueTask implements Runnable {

      @Override
      public void run() {
         try {
            insertIntoDb();
         } catch (Exception e) {
            logger.error(e, "Inserting queued dirty markers failed.");
         }         
      }
      
   }

}
