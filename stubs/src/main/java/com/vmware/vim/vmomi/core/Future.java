// Stand-in: vmomi result holder of an asynchronous call; the server side completes it.
package com.vmware.vim.vmomi.core;

public interface Future<T> extends java.util.concurrent.Future<T> {

   /** Completes the call with its result. */
   void set(T result);

   /** Completes the call with the fault it raised; get() throws it wrapped in ExecutionException. */
   void setException(Exception fault);
}
