/*
 * Builds Atom feeds for a pull provider from change-tracking markers and, for a full sync, from a
 * list of entity refs as well. generateChangeAtomFeed keeps one marker per resource id and binding
 * class (the last one in list order), asks the component's publishing callback for each object's
 * status, and adds one entry per object with a change kind taken from that status.
 * generateFullSyncAtomFeed runs that change pass first, then adds CREATE entries only for refs
 * whose QSID is not already in the feed, so change-log entries win over full-sync ones. All
 * entries go through AtomFeed.addEntry, which keeps the newer entry per QSID and raises the feed's
 * generation and updated date.
 */
package com.vmware.vcde.pullprovider.feed.impl;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.ChangedObjects;
import com.vmware.vcde.ispublishing.QsId;
import com.vmware.vcde.ispublishing.VmodlEntityRef;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vcde.ispublishing.provider.ProviderEndPointUtil;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vcde.pullprovider.feed.AtomFeed;
import com.vmware.vcde.pullprovider.feed.AtomFeedEntry;
import com.vmware.vcde.pullprovider.feed.AtomFeedFactory;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 *
 * AtomFeedFactory implementation
 *
 */
public class AtomFeedFactoryImpl implements AtomFeedFactory {

   private static final Logger log = LoggerHelper.getLogger(AtomFeedFactoryImpl.class.getName());

   @Override
   public void generateChangeAtomFeed(AtomFeed feed, PullProviderComponentSettings componentSettings,
         List<DirtyMarkerModel> markers, String contextPath) {

      // componentSettings is read before the empty check, so it must be non-null even when there
      // are no markers.
      final String componentId = componentSettings.getComponentId();
      if (log.isTraceEnabled()) {
         log.trace("componentId: {0} - {1} record(s)'", componentId,
               markers == null ? 0 : markers.size());
      }

      // A null or empty marker list returns here, before the callback is called, and leaves the
      // feed untouched.
      if (CollectionUtils.isEmpty(markers)) {
         return;
      }

      // 1. Remove duplicate VmodlEntityRef and keep the latest ones
      final LinkedList<DirtyMarkerModel> consolidatedMarkers = new LinkedList<DirtyMarkerModel>();
      // Maps each ref to its marker's opaque data; step 3 reads the value back to set the opaque
      // flag, and containsKey still counts a ref as seen when that value is null.
      final Map<VmodlEntityRef, byte[]> vmodlEntityRefs = new HashMap<VmodlEntityRef, byte[]>(markers.size());

      // Iterate backwards to keep the latest marker for a given vmodlEntityRef
      for (int i = markers.size() - 1; i >= 0; i--) {
         // Walking backwards while using addFirst keeps the last marker per ref in its original
         // order; e.g. markers A1, B, A2 (refs A, B, A) give A2, then B, then A1 is skipped, so
         // the list becomes [B, A2].
         DirtyMarkerModel marker = markers.get(i);
         Class<? extends Structure> bindingClass =
               componentSettings.getBindingClassFromString(marker.getBindingClassName());
         // A marker whose binding class name does not resolve is logged and dropped; with
         // assertions enabled, assert false throws AssertionError instead.
         if (bindingClass == null) {
            // this should never happen.
            log.error("Skipped. Not binding class found for: {0}", marker.getBindingClassName());
            assert false;
         } else {
            VmodlEntityRef vmodlEntityRef =
                  new VmodlEntityRef(marker.getResourceId(), bindingClass);
            if (!vmodlEntityRefs.containsKey(vmodlEntityRef)) {
               vmodlEntityRefs.put(vmodlEntityRef, marker.getOpaqueData());
               consolidatedMarkers.addFirst(marker);
               log.trace("VmodlEntityRef added: {0}", vmodlEntityRef);
            } else {
               log.trace("VmodlEntityRef skipped: {0}", vmodlEntityRef);
            }
         }
      }

      // 2. Get all vmodlEntityRefs' existence
      ChangedObjects changedObjects =
            componentSettings.getPublishingCallback().getObjectStatus(vmodlEntityRefs);

      // 3. Generate Atom Feeds
      for (DirtyMarkerModel marker : consolidatedMarkers) {

         Date eventTimestamp = marker.getTimestamp();
         // Only markers whose class resolved in step 1 are in consolidatedMarkers.
         Class<? extends Structure> bindingClass =
               componentSettings.getBindingClassFromString(marker.getBindingClassName());
         final VmodlEntityRef vmodlEntityRef =
               new VmodlEntityRef(marker.getResourceId(), bindingClass);
         // True when the kept marker carried non-null opaque data; the flag goes into the N2R URL.
         final boolean opaque = (vmodlEntityRefs.get(vmodlEntityRef) != null);

         final String qsId = generateQsId(bindingClass, marker.getResourceId());
         final String n2rUrl =
               generateObjectN2rUrl(contextPath, componentId, bindingClass,
                                    marker.getResourceId(), marker.getGenerationNumber(), opaque);
         // The entry takes the marker's generation and timestamp, and AtomFeedEntry throws
         // IllegalArgumentException on a null timestamp or a negative generation, which ends the
         // loop.
         AtomFeedEntry feedEntry =
               new AtomFeedEntry(qsId, n2rUrl, marker.getGenerationNumber(), eventTimestamp);

         // Created-or-modified refs become CREATE; deleted refs and refs reported in neither set
         // both become DELETE.
         if (changedObjects.getCreatedAndModifiedVmodlEntityRefs().contains(vmodlEntityRef)) {
            feedEntry.setChangeType(AtomFeedEntry.ChangeType.CREATE);
         } else if (changedObjects.getDeletedVmodlEntityRefs().contains(vmodlEntityRef)) {
            feedEntry.setChangeType(AtomFeedEntry.ChangeType.DELETE);
         } else {
            feedEntry.setChangeType(AtomFeedEntry.ChangeType.DELETE);
         }
         // addEntry ignores this entry if the feed already holds one for the same QSID that is not
         // older.
         feed.addEntry(feedEntry);

      }
   }

   @Override
   public void generateFullSyncAtomFeed(AtomFeed feed, PullProviderComponentSettings componentSettings,
         List<DirtyMarkerModel> changeLogs, List<VmodlEntityRef> vmodlEntityRefs, String baseUrl,
         long currentGeneration) {

      final String componentId = componentSettings.getComponentId();

      // 1. populate change entries.
      generateChangeAtomFeed(feed, componentSettings, changeLogs, baseUrl);

      // 2. populate full sync entries.
      if (!CollectionUtils.isEmpty(vmodlEntityRefs)) {
         // create n2rUrl for all objects
         for (VmodlEntityRef entityRef : vmodlEntityRefs) {
            // Refs without a resource id cannot form a QSID or URL and are skipped.
            if (entityRef.getResourceId() == null) {
               if (log.isTraceEnabled()) {
                  log.trace("VmodlEntityRef's resourceId is null: {0}", entityRef);
               }
               continue;
            }

            final String qsId = generateQsId(entityRef.getBindingClass(), entityRef.getResourceId());
            // The QSID is built the same way as in the change pass, so an existing entry is kept
            // whatever its timestamp.
            if (feed.containsEntry(qsId)) {
               // Entry has existed in the feed. Skip.
               continue;
            }
            // else create one entry without generation and opaque flag
            final String n2rUrl =
                  generateObjectN2rUrl(baseUrl, componentId, entityRef.getBindingClass(),
                                       entityRef.getResourceId(), null, null);
            // These entries use currentGeneration and the current time, and their URL carries no
            // generation or opaque flag.
            AtomFeedEntry feedEntry =
                  new AtomFeedEntry(qsId, n2rUrl, currentGeneration, new Date());
            feedEntry.setChangeType(AtomFeedEntry.ChangeType.CREATE);
            feed.addEntry(feedEntry);
         }
      }

      if (log.isTraceEnabled()) {
         log.trace("componentId={0}, {1}/{2} record(s). maxGeneration={3}",
               componentId, feed.getSize(), vmodlEntityRefs == null ? 0 : vmodlEntityRefs.size(),
               currentGeneration);
      }

   }

   @Override
   public AtomFeed generateEmptyAtomFeed(String id, long defaultGeneration, Date defaultTimestamp) {
      // The AtomFeed constructor throws on a null or empty id, and setGeneration throws on a
      // negative generation.
      AtomFeed feed = new AtomFeed(id);
      feed.setUpdated(defaultTimestamp);
      feed.setGeneration(defaultGeneration);
      return feed;
   }

   private String generateObjectN2rUrl(String contextPath, String componentId,
         Class<? extends Structure> clazz,
         String entityId, Long generation, Boolean opaque) {
      String url = ProviderEndPointUtil.getN2rPath(contextPath, componentId,
                                                   clazz.getCanonicalName(), entityId, generation,
                                                   opaque);
      // The result is XML-escaped here because AtomFeedEntry puts the N2R URL into its link
      // attribute without escaping it.
      return StringEscapeUtils.escapeXml(url);
   }

   private String generateQsId(Class<? extends Structure> bindingClass, String entityId) {
      // This string is the key AtomFeed uses to detect duplicate entries.
      return new QsId(bindingClass, entityId).toString();
   }

}
