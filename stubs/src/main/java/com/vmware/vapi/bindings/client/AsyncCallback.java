// Stand-in: vAPI bindings class of the management platform (no registry serves it).
package com.vmware.vapi.bindings.client;

/** Receives the outcome of an asynchronous stub call: its result or its error. */
public abstract class AsyncCallback<T> {

   public abstract void onResult(T result);

   public abstract void onError(RuntimeException error);
}
