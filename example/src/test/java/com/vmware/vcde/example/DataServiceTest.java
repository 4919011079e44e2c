/*
 * Checks the pooled data-service client against the data service in two steps. First it borrows a
 * client from the Spring pool and queries the clusters of one datacenter. Then it puts a recording
 * provider in front of the provider registered at the data service URL and drives a fresh factory
 * through make, validate and destroy. The original provider is put back in a finally block. The
 * test then checks the recorded session calls and that the destroyed client can no longer query.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vcde.common.services.pools.ResourceModelClientPoolableObjectFactory;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.PooledAutoCloseFactory.PooledAutoClose;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import standin.Servers;

/** S15 (data service): pooled, logged-in resource-model clients. */
class DataServiceTest {

   @Test
   void pooledClientQueriesTheDataServiceAndLogsOutWhenDestroyed() throws Exception {
      // The filter keeps only resources whose datacenter property equals datacenter-2, and the
      // query returns the model key and the name of each ClusterComputeResource.
      ResourceModelTypes.Constraint inDatacenter = new ResourceModelTypes.Constraint();
      inDatacenter.setProperty("datacenter");
      inDatacenter.setValue("datacenter-2");
      ResourceModelTypes.QuerySpec clusters = new ResourceModelTypes.QuerySpec();
      clusters.setResourceModels(Set.of("ClusterComputeResource"));
      clusters.setProperties(List.of("@modelKey", "name"));
      clusters.setFilter(List.of(inDatacenter));

      @SuppressWarnings("unchecked")
      PooledAutoCloseFactory<ResourceModelClient> pool = Example.context()
            .getBean("dataServiceClientPooledAutoCloseFactory", PooledAutoCloseFactory.class);
      // Try-with-resources hands the client back to the pool when the block ends, even if the
      // assertion inside it fails.
      try (PooledAutoClose<ResourceModelClient> borrowed = pool.getAutoCloseable()) {
         ResourceModelTypes.ResultSet result = borrowed.getClient().query(clusters);
         List<List<String>> rows = new ArrayList<>();
         // Property values come in the order given to setProperties, so each row reads [modelKey,
         // name], for example [domain-c7, Cluster A].
         result.getItems().forEach(item -> rows.add(item.getPropertyValues()));
         assertEquals(List.of(List.of("domain-c7", "Cluster A"), List.of("domain-c9", "Cluster B")), rows);
      }

      // The session calls the data service gets while a client is made, validated and destroyed.
      String url = Example.bean(LookupManager.class).getDataServiceEndPoint(true).getUrl().toString();
      // The current provider is kept so the recorder can forward every call to it and so it can be
      // registered again afterwards.
      ApiProvider dataService = Servers.find(url, ApiProvider.class);
      List<String> calls = new CopyOnWriteArrayList<>();
      Servers.register(url, (ApiProvider) (service, operation, input, ctx, handle) -> {
         // Only the last dotted segment of the service name is kept, so a service ending in
         // ".session" called with "create" is recorded as "session.create".
         calls.add(service.substring(service.lastIndexOf('.') + 1) + "." + operation);
         dataService.invoke(service, operation, input, ctx, handle);
      });
      ResourceModelClientPoolableObjectFactory factory = new ResourceModelClientPoolableObjectFactory();
      // The factory is created with new, outside Spring, so autowiring must fill its dependencies
      // from the example context before makeObject can use them.
      Example.context().getAutowireCapableBeanFactory().autowireBean(factory);
      ResourceModelClient client;
      try {
         client = factory.makeObject();
         assertTrue(factory.validateObject(client));
         factory.destroyObject(client);
         // Once destroyObject has run, validation of the same client returns false.
         assertFalse(factory.validateObject(client));
      } finally {
         // Restoring in finally keeps the recorder from staying registered for later tests when an
         // assertion above fails.
         Servers.register(url, dataService);
      }
      // The make step opens a session, the first validation reads it and destroy deletes it. The
      // second validation adds no entry, so exactly three calls are expected.
      assertEquals(List.of("session.create", "session.get", "session.delete"), calls);
      // The destroyed client's query fails with ServiceUnavailable rather than returning a result.
      assertThrows(ServiceUnavailable.class, () -> client.query(clusters));
   }
}
