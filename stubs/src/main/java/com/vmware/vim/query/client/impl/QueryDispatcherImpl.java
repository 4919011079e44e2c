// Stand-in: XQuery dispatcher of the inventory-service query client; sends the query with its
// options over the provider client's session and hands back the "resultSet" XML.
package com.vmware.vim.query.client.impl;

import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.impl.ProviderClientImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryDispatcherImpl implements QueryDispatcher {

   /** Options the library itself passes. */
   public enum InternalOption {
      /** Bring the targeted provider's documents up to date before the query runs. */
      SYNC_PROVIDER
   }

   private final ProviderClientImpl client;

   public QueryDispatcherImpl(ProviderClientImpl client) {
      this.client = client;
   }

   @Override
   public QueryResponse query(String xQuery, Map<String, Object> options) throws ClientException {
      Map<String, Object> sent = options == null ? new LinkedHashMap<>() : new LinkedHashMap<>(options);
      String result;
      try {
         result = (String) client.invoke("QueryService", "query", xQuery, sent);
      } catch (RuntimeException e) {
         throw new ClientException("Query failed: " + e.getMessage(), e);
      }
      byte[] bytes = result.getBytes(StandardCharsets.UTF_8);
      return new QueryResponse() {
         @Override
         public InputStream getResponseStream() {
            return new ByteArrayInputStream(bytes);
         }
      };
   }
}
