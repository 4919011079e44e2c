// Stand-in: XQuery dispatcher of the inventory-service query client.
package com.vmware.vim.query.client;

import com.vmware.vim.query.client.exception.ClientException;

import java.io.InputStream;
import java.util.Map;

public interface QueryDispatcher {

   /** Options of a query, passed by name as keys of the options map. */
   enum QueryOption {
      /** Only the documents of this product (value: product name). */
      TARGET_SPECIFIC_PRODUCT,
      /** Only the documents of this provider (value: provider id). */
      TARGET_SPECIFIC_UUID
   }

   /** The answer of a query: a "resultSet" XML document. */
   interface QueryResponse {
      InputStream getResponseStream();
   }

   /**
    * Runs an XQuery over the documents the service holds.
    *
    * @param options option name (see QueryOption, QueryDispatcherImpl.InternalOption) to value
    */
   QueryResponse query(String xQuery, Map<String, Object> options) throws ClientException;
}
