package com.vmware.vcde.util;

import com.vmware.vsphere.vcde.diagnostics.DiagnosticAopProxyFactory;

import java.util.NoSuchElementException;

import org.apache.commons.pool.ObjectPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Factory to either create a new client from the factory or retrieve from the
 * pool.
 * 
 */
public class PooledAutoCloseFactory<T> {

   /** The object pool to borrow the clients from. */
   private final ObjectPool<T> objectPool;
   
   /**
    * Injected after construction, so the bean must be wired before getAutoCloseable is called.
    * Otherwise getClient throws NullPointerException.
    */
   @Qualifier("diagnosticAopProxyFactory")
   @Autowired
   private DiagnosticAopProxyFactory diagnosticAopProxyFactory;

   /**
    * Constructor, holds an object pool.
    * 
    * @param objectPool
    *           the object pool
    */
   public PooledAutoCloseFactory(ObjectPool<T> objectPool) {
      if (objectPool == null) {
         throw new NullPointerException("objectPool");
      }

      this.objectPool = objectPool;
   }

   /**
    * Gets a connection from the pool.
    * 
    * @return auto closeable object
    * @throws NoSuchElementException
    *            thrown if there is no item available in the pool
    * @throws IllegalStateException
    *            thrown if the object pool has problems
    * @throws Exception
    *            thrown if any of the factories fail to create objects
    */
   @SuppressWarnings("unchecked")
   public PooledAutoClose<T> getAutoCloseable() throws NoSuchElementException, IllegalStateException, Exception {
      // Each borrow must be matched by close() on the returned wrapper, ideally via
      // try-with-resources, or the object never returns to the pool.
      T client = objectPool.borrowObject();
      return new PooledAutoClose<T>(client, objectPool, diagnosticAopProxyFactory);
   }

   /**
    * Follows commons-pool clear semantics: idle objects are dropped, and objects already borrowed
    * are unaffected.
    */
   public void clear() throws Exception {
      objectPool.clear();
   }

   /**
    * Auto close implementation. It return back the connection when the call is
    * made to auto close.
    * 
    * @param <T>
    *           generic type
    */
   public static class PooledAutoClose<T> implements AutoCloseable {

      /** The client to return back to pool. */
      private final T client;

      /** Object pool. */
      private final ObjectPool<T> objectPool;

      /** The AOP proxy factory. */
      private final DiagnosticAopProxyFactory diagnosticAopProxyFactory;
      
      /** Whether the client is invalidated instead of returned on close. */
      private boolean invalidate = false;

      /**
       * Initializes container with a client and the pool.
       * 
       * @param client
       *           the client
       * @param objectPool
       *           the pool
       * @param diagnosticAopProxyFactory
       * 			  diagnosticAopProxyFactory
       */
      public PooledAutoClose(T client, ObjectPool<T> objectPool, DiagnosticAopProxyFactory diagnosticAopProxyFactory) {
         this.client = client;
         this.objectPool = objectPool;
         this.diagnosticAopProxyFactory = diagnosticAopProxyFactory;
      }

      @Override
      public void close() throws Exception {
         // An invalidated client is destroyed by the pool instead of being reused. Calling close
         // twice hands the same client back twice.
         if (invalidate) {
            objectPool.invalidateObject(client);
         } else {
            objectPool.returnObject(client);
         }
      }

      /**
       * A new proxy is made on each call. The raw client stays as the pooled instance, so return
       * and invalidate act on the object the pool lent.
       */
      public T getClient() {
         // create delegator class instance and return;
         return (T) diagnosticAopProxyFactory.getAopProxy(client);

      }

      /**
       * Call before close, e.g. after a failure leaves the client unusable.
       */
      public void setInvalidate(boolean invalidate) {
         this.invalidate = invalidate;
      }
   }

}
