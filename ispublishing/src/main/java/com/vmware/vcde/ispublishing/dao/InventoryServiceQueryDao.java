package com.vmware.vcde.ispublishing.dao;

import java.util.List;
import java.util.Map;

/**
 * Read-only lookups against the inventory service that return one T per matching object. List
 * methods return an empty list rather than null, and any failure is thrown as an Exception.
 */
public interface InventoryServiceQueryDao<T> {

   /**
    * @param qsId
    *
    * @return a class instance on success, null if not found
    */
   public T getByDocumentId(String qsId) throws Exception;

   /**
    * @param resourceId
    *
    * @return list of class instance, an empty list if not found.
    */
   public List<T> getByResourceId(String resourceId) throws Exception;

   /**
    * @return list of class instances, an empty list if not found.
    */
   List<T> getAll() throws Exception;

   /**
    * @param query
    * @param queryOptions
    *
    * @return list of class instance , an empty list if not found.
    *
    * @throws Exception
    */
   List<T> query(String query, Map<String, Object> queryOptions) throws Exception;

   /**
    * @param query
    *
    * @return list of class instance , an empty list if not found.
    *
    * @throws Exception
    */
   List<T> query(String query) throws Exception;

}
