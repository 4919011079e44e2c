/*
 * Checks how default authorization is set on published DemoItem resources. The first test calls
 * the authorization utility directly. The second lets the publishing job act on dirty markers
 * stored through the DAO. Both read the result back from the inventory service as one string per
 * document, built from the ACL entries tied to exactly that document. Generation numbers taken
 * before inserting markers keep each check to the rows added by that step.
 */
package com.vmware.vcde.example;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vcde.common.services.authorization.AuthorizationConfig;
import com.vmware.vcde.common.services.sso.SecurityTokenManager;
import com.vmware.vcde.example.demo.DemoItem;
import com.vmware.vcde.example.demo.DemoItems;
import com.vmware.vcde.ispublishing.AuthorizationPublishingUtil;
import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.impl.AuthorizationPublishingRunnable;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerEntity;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vim.binding.dataservice.accesscontrol.AclMapping;
import com.vmware.vsphere.common.impl.PrincipalIdImpl;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** P4: the default authorization of published resources, set at once or later by the job. */
class DefaultAuthorizationTest {

   /**
    * The expected owner entry is a group principal with role -1 that propagates, in the format acl
    * builds.
    */
   private static final String OWNER = "vsphere.local\\vpxd-extension-machine-0001 group [-1] propagate";

   /** The document's own ACL in the inventory service: "DOMAIN\name user|group [roles] propagate". */
   private static String acl(String id) throws Exception {
      // The resource URI has the form urn:vapi:<type>:<id>, and only mappings for this exact URI
      // are kept, so entries belonging to other documents do not show up. A document with no
      // entries gives an empty string.
      URI document = URI.create("urn:vapi:" + DemoItem.RESOURCE_TYPE + ":" + id);
      // The authorization client is created with the token held by the example's
      // securityTokenManager bean.
      AuthorizationServiceClient client = Example.bean(AuthorizationConfig.class).retrieveClient(
            Example.context().getBean("securityTokenManager", SecurityTokenManager.class).getToken());
      return client.getPermissions(document).stream().filter(m -> m.getDocument().equals(document))
            .map(AclMapping::getAccessControlList).flatMap(Arrays::stream)
            .map(a -> a.getPrincipal().getName() + (a.getPrincipal().isGroup() ? " group " : " user ")
                  + Arrays.toString(a.getRoles()) + (a.isPropagate() ? " propagate" : ""))
            .collect(joining(", "));
   }

   @Test
   void onlyClassesNeedingPermissionAndTheFormWithoutComponent() throws Exception {
      AuthorizationPublishingUtil util = Example.bean(AuthorizationPublishingUtil.class);
      PublishingFramework framework = Example.bean(PublishingFramework.class);
      // Registers a pull provider component named p4 for DemoItem so the calls below name a known
      // component. It is unregistered in finally so it does not outlive the test.
      framework.registerPullProviderComponent(new PullProviderComponentSettings(framework.getProductName(), "p4",
            Collections.singletonList(DemoItem.class), null, Example.bean(DemoItems.class)));
      try {
         util.setDefaultAuthorization(DemoItem.class, "p4", "p4-b", new PrincipalIdImpl("dave", "corp"));
         util.setDefaultAuthorization(DemoItem.class, "p4-unknown", "p4-b", new PrincipalIdImpl("dave", "corp"));
         // Neither call that names a component, known or unknown, leaves any ACL entry on p4-b.
         assertEquals("", acl("p4-b"));
         // Without a component it is set; without a user, for the owner's group only
         util.setDefaultAuthorization(DemoItem.class, "p4-b", (PrincipalId) null);
         assertEquals(OWNER, acl("p4-b"));
         util.removeAuthorization(DemoItem.class, "p4", "p4-b");
         util.removeAuthorization(DemoItem.class, "p4-unknown", "p4-b");
         // Removing under p4 or p4-unknown leaves the owner entry in place. Only the removal under
         // demo below clears it.
         assertEquals(OWNER, acl("p4-b"));
         util.removeAuthorization(DemoItem.class, "demo", "p4-b");
         assertEquals("", acl("p4-b"));
      } finally {
         framework.unregisterProviderComponent("p4");
      }
   }

   @Test
   void jobAssignsOrRemovesPendingPermissionsAndRecordsThem() throws Exception {
      DirtyMarkerDao dao = Example.bean(DirtyMarkerDao.class);
      AuthorizationPublishingRunnable job = Example.bean(AuthorizationPublishingRunnable.class);
      // p4-d is given the owner entry first so that its delete marker has an ACL to remove.
      Example.bean(AuthorizationPublishingUtil.class).setDefaultAuthorization(DemoItem.class, "p4-d", (PrincipalId) null);
      // Markers are read back from generations after this value, so rows from earlier runs are not
      // described.
      long start = dao.getMaxGeneration();
      // Four markers cover four cases: a create with a user in name@domain form, a delete, a
      // create whose owner has no domain part, and a create under an unknown component.
      dao.insert(Arrays.asList(marker("demo", "p4-c", "create", "erin@corp"), marker("demo", "p4-d", "delete", null),
            marker("demo", "p4-e", "create", "no-domain"), marker("p4-unknown", "p4-f", "create", "erin@corp")));
      job.run();
      // The owner erin@corp becomes the user entry corp\erin, appended after the owner group. The
      // domain-less owner gets only the group, and the unknown component gets no entry yet is
      // still marked assigned.
      assertEquals(OWNER + ", corp\\erin user [-1] propagate", acl("p4-c"));
      assertEquals("", acl("p4-d"));
      assertEquals(OWNER, acl("p4-e"));
      assertEquals("", acl("p4-f"));
      assertEquals("p4-c true, p4-d true, p4-e true, p4-f true", describe(dao, start));

      // A failure ends the run: the markers before it are recorded, it and the later ones wait
      start = dao.getMaxGeneration();
      // The id with a space makes its marker fail. That stops the run, so p4-h after it is not
      // handled either.
      dao.insert(Arrays.asList(marker("demo", "p4-g", "create", null), marker("demo", "p4 bad", "create", null),
            marker("demo", "p4-h", "create", null)));
      job.run();
      assertEquals("p4-g true, p4 bad false, p4-h false", describe(dao, start));
      assertEquals(OWNER, acl("p4-g"));
      assertEquals("", acl("p4-h"));
      List<DirtyMarkerModel> undone = dao.getDirtyMarkers(start, 100);
      // All markers of this step are flagged as assigned and stored, so none of them stays
      // pending.
      undone.forEach(m -> m.setPermissionAssigned(true));
      dao.update(undone);
      // Clears the ACLs set by this test so later acl checks start empty.
      for (String id : new String[] { "p4-c", "p4-e", "p4-g" }) {
         Example.bean(AuthorizationPublishingUtil.class).removeAuthorization(DemoItem.class, "demo", id);
      }
   }

   private static DirtyMarkerEntity marker(String component, String id, String change, String owner) {
      DirtyMarkerEntity row = new DirtyMarkerEntity();
      row.setProviderId(component);
      row.setResourceId(id);
      row.setBindingClassName(DemoItem.class.getCanonicalName());
      row.setChangeType(change);
      row.setOwner(owner);
      row.setTimestamp(new Date());
      // A new marker starts unassigned, which is the state the job looks for.
      row.setPermissionAssigned(false);
      return row;
   }

   private static String describe(DirtyMarkerDao dao, long after) {
      // Reads at most 100 markers newer than the given generation, keeps only p4 resources, and
      // writes each as "id assigned".
      return dao.getDirtyMarkers(after, 100).stream().filter(m -> m.getResourceId().startsWith("p4")).map(m -> m.getResourceId() + " " + m.isPermissionAssigned())
            .collect(joining(", "));
   }
}
