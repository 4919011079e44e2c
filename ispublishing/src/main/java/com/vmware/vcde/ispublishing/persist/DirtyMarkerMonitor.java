package com.vmware.vcde.ispublishing.persist;

import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEventListener;

/**
 * Listens to Hibernate inserts and updates and tracks whether new dirty marker records have been saved.
 * 
 */
public interface DirtyMarkerMonitor extends PostInsertEventListener, PostUpdateEventListener {

   /**
    * Tells whether dirty markers have been saved since the flag was last reset.
    * 
    * @param reset
    *           if {@code true}, the flag is cleared after being read
    * @return {@code true} if new dirty markers may be present
    */
   boolean hasNewDirtyMarker(boolean reset);

}
