package com.vmware.vcde.ispublishing;

import java.util.Collection;

/**
 * <p>
 * Interface implemented by caller to return data.
 * </p>
 */
public interface ObjectRefResultSet
   extends Iterable<Collection<VmodlEntityRef>> {

}
