package com.vmware.vcde.common.services.pools;

/**
 * Provides a single shared instance of an object.
 * 
 * @param <T> the type of object being provided
 */
public interface SingletonObjectFactory<T> {

   /**
    * Returns a previously created or new instance of the object. Caller does not need
    * to return such objects. Instead destroyObject must be called in order to clean up
    * such objects.
    * 
    * @throws Exception if the instance factory is unable to create such an object.
    */
   T getObject() throws Exception;

   /**
    * Destroys the instance previously returned by getObject.
    * 
    * @throws Exception if an error occurred when destroying the instance.
    */
   void destroyObject() throws Exception;

}
