package com.vmware.vcde.pullprovider.feed;

import com.vmware.vcde.ispublishing.VmodlEntityRef;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;

import java.util.Date;
import java.util.List;

/**
 * 
 * <P>
 * AtomFeedFactory provides APIs to generate {@link AtomFeed} objects for
 * incremental update (see {@link #generateChangeAtomFeed} method) and full
 * synchronization (see {@link #generateFullSyncAtomFeed} method).
 * </P>
 * 
 */
public interface AtomFeedFactory {

   /**
    * Generate an incremental update {@link AtomFeed}. The input feed will be
    * populated with entries based on the input change tracking logs. Duplicate
    * changes will be removed before adding them into feed entries. Each change
    * tracked should be translated into an entry and added into the feed
    * 
    * @param feed
    *           The Atom feed to be populated
    * @param componentSettings
    *           Settings for current component
    * @param changeLogs
    *           Entries marked as dirty in change tracking database
    * @param baseUrl
    *           Base URL for constructing N2R URLs
    */
   public void generateChangeAtomFeed(AtomFeed feed, PullProviderComponentSettings componentSettings,
         List<DirtyMarkerModel> changeLogs, String baseUrl);

   /**
    * Generate a full-synchronization Atom feed. In addition to what's inside
    * the incremental update, it creates create-changes for every
    * {@link VmodlEntityRef} with a non-null resource id that is not yet in the
    * feed.
    * 
    * @param feed
    *           The Atom feed to be populated
    * @param componentSettings
    *           Settings for current component
    * @param changeLogs
    *           Id=>generation list of
    *           {@link com.vmware.vcde.ispublishing.persist.DirtyMarkerModel}
    * @param vmodlEntityRefs
    *           A list of vmodlEntityRef returned from calling vAPI getAllKeys
    *           operations on a provider.
    * @param baseUrl
    *           Base URL for constructing N2R URLs
    * @param currentGeneration
    *           The generation number given to the create-changes
    */
   public void generateFullSyncAtomFeed(AtomFeed feed, PullProviderComponentSettings componentSettings,
         List<DirtyMarkerModel> changeLogs, List<VmodlEntityRef> vmodlEntityRefs, String baseUrl, long currentGeneration);

   /**
    * Generate a new {@link AtomFeed} instance which has no entries
    * 
    * @param id
    *           Unique ID for this feed instance. It can be providerId
    * @param defaultGeneration
    *           The default generation number of this feed
    * @param defaultTimestamp
    *           The timestamp of this feed
    * @return An {@link AtomFeed} instance which has no entries
    */
   public AtomFeed generateEmptyAtomFeed(String id, long defaultGeneration, Date defaultTimestamp);

}
