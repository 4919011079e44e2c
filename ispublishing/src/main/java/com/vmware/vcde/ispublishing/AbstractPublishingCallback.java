/*
 * Makes each PublishingCallback entry point run its subclass hook with the Spring bean class
 * loader installed as the thread context class loader, and puts the caller's loader back
 * afterwards. getObjectContent and getObjectStatus wrap their hooks directly. getAllObjectRefs
 * returns a lazy result set that builds an ObjectRefPaginator only when iterator() is called. It
 * then hands that paginator the same loader, so each later hasNext and next call swaps loaders in
 * the same way. Spring injects the loader through setBeanClassLoader; until then the field holds
 * ClassUtils' default loader.
 */
package com.vmware.vcde.ispublishing;

import com.vmware.vapi.bindings.Structure;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.util.ClassUtils;

/**
 * <p>
 * This abstract base class is adding the common functionality for ISLibrary
 * publishing that all derived classes are required to use.
 * </p>
 */
public abstract class AbstractPublishingCallback
         implements PublishingCallback, BeanClassLoaderAware {

   /**
    * ObjectRefPaginator base class is who is paginating through callers objects
    * calls.
    */
   public static abstract class ObjectRefPaginator
      implements Iterator<Collection<VmodlEntityRef>>, BeanClassLoaderAware {

      /**
       * Starts as the default loader; a paginator obtained through getAllObjectRefs has this
       * replaced with the enclosing callback's loader.
       */
      private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

      @Override
      public final void setBeanClassLoader(ClassLoader classLoader) {
         this.beanClassLoader = classLoader;
      }

      @Override
      public final boolean hasNext() {
         // Spring returns the previous context loader only when it actually swapped in a different
         // one, and returns null when the bean loader was already current.
         ClassLoader originalContextLoader = ClassUtils.overrideThreadContextClassLoader(beanClassLoader);
         try {
            return onHasNextPage();
         } finally {
            // A null result means nothing was overridden, so there is nothing to restore.
            if (originalContextLoader != null) {
               Thread.currentThread().setContextClassLoader(originalContextLoader);
            }
         }
      }

      @Override
      public final Collection<VmodlEntityRef> next() {
         // Same swap-and-restore as hasNext, so page retrieval in the subclass sees the bean class
         // loader.
         ClassLoader originalContextLoader = ClassUtils.overrideThreadContextClassLoader(beanClassLoader);
         try {
            return onGetNextPage();
         } finally {
            if (originalContextLoader != null) {
               Thread.currentThread().setContextClassLoader(originalContextLoader);
            }
         }
      }

      @Override
      public final void remove() {
         // Pages are read-only; removal through the iterator is not supported.
         throw new UnsupportedOperationException();
      }

      /**
       * Subclass hooks; they are only reached through hasNext and next, which already hold the
       * swapped context loader.
       */
      protected abstract boolean onHasNextPage();

      protected abstract Collection<VmodlEntityRef> onGetNextPage();

   }

   /**
    * Shared with every paginator handed out by getAllObjectRefs.
    */
   private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

   @Override
   public void setBeanClassLoader(ClassLoader classLoader) {
      this.beanClassLoader = classLoader;
   }

   @Override
   public ObjectRefResultSet getAllObjectRefs(
            final Class<? extends Structure> bindingClass, final int pageSize) {
      // No paginator is created here; each call to iterator() calls getObjectRefPaginator again
      // with the bindingClass and pageSize captured now.
      return new ObjectRefResultSet() {
         @Override
         public Iterator<Collection<VmodlEntityRef>> iterator() {
            // This swap covers only paginator construction; later page calls rely on the loader
            // set on the next line.
            ClassLoader originalContextLoader = ClassUtils.overrideThreadContextClassLoader(beanClassLoader);
            try {
               ObjectRefPaginator paginator = getObjectRefPaginator(bindingClass, pageSize);
               // setBeanClassLoader is final on the paginator, so subclasses cannot skip this
               // assignment.
               paginator.setBeanClassLoader(beanClassLoader);
               return paginator;
            } finally {
               if (originalContextLoader != null) {
                  Thread.currentThread().setContextClassLoader(originalContextLoader);
               }
            }
         }
      };
   }

   @Override
   public ObjectContent getObjectContent(VmodlEntityRef vmodlEntityRef,
            byte[] opaqueData) {
      // Restored in finally, so the caller's context loader comes back even when the hook throws.
      ClassLoader originalContextLoader = ClassUtils.overrideThreadContextClassLoader(beanClassLoader);
      try {
         return onGetObjectContent(vmodlEntityRef, opaqueData);
      } finally {
         if (originalContextLoader != null) {
            Thread.currentThread().setContextClassLoader(originalContextLoader);
         }
      }
   }

   @Override
   public ChangedObjects getObjectStatus(
            Map<VmodlEntityRef, byte[]> vmodlEntityRefMap) {
      ClassLoader originalContextLoader = ClassUtils.overrideThreadContextClassLoader(beanClassLoader);
      try {
         return onGetObjectStatus(vmodlEntityRefMap);
      } finally {
         if (originalContextLoader != null) {
            Thread.currentThread().setContextClassLoader(originalContextLoader);
         }
      }
   }

   /**
    * Called when producing the 1st page result.
    *
    * @return - paginator over caller data
    */
   protected abstract ObjectRefPaginator getObjectRefPaginator(
            Class<? extends Structure> bindingClass, int pageSize);

   /**
    * Both hooks run with the bean class loader already set as the thread context loader.
    */
   protected abstract ObjectContent onGetObjectContent(
            VmodlEntityRef vmodlEntityRef, byte[] opaqueData);

   protected abstract ChangedObjects onGetObjectStatus(
            Map<VmodlEntityRef, byte[]> vmodlEntityRefMap);

}
