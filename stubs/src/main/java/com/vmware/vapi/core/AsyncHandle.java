// Stand-in: vAPI runtime type of the management platform (no registry serves it).
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** Receives the outcome of an asynchronous vAPI operation. */
public abstract class AsyncHandle<T> {

   public abstract void updateProgress(DataValue progress);

   public abstract void setResult(T result);

   public abstract void setError(RuntimeException error);
}
