package com.vmware.vcde.ispublishing.persist;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * DAO interface for persistence operations on dirty marker records.
 * 
 */
public interface DirtyMarkerDao {

   /**
    * Gets records that have a generation that is greater than {@code generation}.
    * 
    * @param generation indicates a point in time to retrieve dirty marker records
    * @param limit the maximum number of dirty markers to return
    * @return a list with a maximum of {@code limit} dirty markers in ascending order of generation
    */
   List<DirtyMarkerModel> getDirtyMarkers(long generation, int limit);

   /**
    * Gets records that need granular permission checks assigned from the source product to service IS.
    * 
    * @param limit the maximum number of dirty markers to return
    * @return records that need granular permission checks
    */
   List<DirtyMarkerModel> getDirtyMarkersNeedPermission(int limit);

   /**
    * Gets the timestamp of the latest dirty marker in the table.
    * 
    * @return {@link Date} of the latest dirty marker from the table; null if there are no dirty markers in the
    *         table
    */
   Date getLatestTimestamp();

   /**
    * Gets smallest generation of the dirty markers.
    * 
    * @return smallest generation
    */
   long getMinGeneration();

   /**
    * Gets largest generation of the dirty markers.
    * 
    * @return largest generation
    */
   long getMaxGeneration();

   /**
    * Tests if a generation is valid or if it has been purged from the database.
    * 
    * @param generation
    * @return {@code true} if the generation is between min_generation and max_generation inclusive;
    *         {@code false} otherwise
    */
   boolean isGenerationValid(long generation);

   /**
    * Inserts a dirty marker record into the table.
    * 
    * @param dirtyMarker {@link DirtyMarkerModel} to insert into the table
    */
   void insert(DirtyMarkerModel dirtyMarker);

   /**
    * Inserts a collection of dirty marker records into the table.
    * 
    * @param dirtyMarkers {@link Collection} of {@link DirtyMarkerModel} objects to insert into the table
    */
   void insert(Collection<DirtyMarkerModel> dirtyMarkers);

   /**
    * Updates a collection of dirty marker records in the table.
    * 
    * @param dirtyMarkers {@link Collection} of {@link DirtyMarkerModel} objects to update in the table
    */
   void update(Collection<DirtyMarkerModel> dirtyMarkers);

   /**
    * Gets opaque data if available.
    * 
    * @param generationNum
    *           of the dirty marker
    * @return opaque data
    */
   byte[] getOpaqueData(long generationNum);

   /**
    * Get the Dirty Marker Model class.
    * 
    * @return Dirty Marker Model class.
    */
   Class<?> getModelClass();

   /**
    * Deletes dirty marker records older than {@code dateTime} from the table.
    * 
    * @param dateTime {@link Date} used to delete dirty marker records from the table if their timestamp is older than this
    *           {@link Date}
    */
   public void deleteRecordsOlderThanDate(Date dateTime);

}
