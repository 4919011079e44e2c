/*
 * Exercises VdcStaticPermissionPropagationUtil from the example context on documents in the
 * inventory service. It checks that a parent's propagating entries are copied to a child on attach
 * and that a delta is pushed to children when the parent's list changes. It also covers the
 * removal of propagated entries from a child, the granting of a read role and the resolving of
 * nested group membership. Each test makes fresh random document URIs, so the shared service holds
 * no earlier ACL for them. Entries are compared as maps from name to "roles,propagate", which
 * ignores the order the service returns them in.
 */
package com.vmware.vcde.example;

import static com.vmware.vcde.example.AuthorizationClientTest.acl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vcde.common.services.authorization.impl.VdcStaticPermissionPropagationUtil;
import com.vmware.vim.binding.dataservice.accesscontrol.AccessControl;
import com.vmware.vim.binding.impl.dataservice.accesscontrol.PrincipalImpl;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.Servers;
import standin.invsvc.InventoryServer;

/** S10: static permission propagation from a parent object (a VDC) to its children. */
class PermissionPropagationTest {

   private static URI newDocument(String kind) {
      // The random UUID makes each URI unique per call, so no earlier test or run can have stored
      // permissions on the document.
      return URI.create("urn:vcde:test:" + kind + ":" + UUID.randomUUID());
   }

   /** The document's entries as "name=roles,propagate", sorted by name. */
   private static Map<String, String> entries(AccessControl[] acls) {
      Map<String, String> result = new TreeMap<>();
      for (AccessControl acl : acls) {
         // A later entry for the same principal name replaces an earlier one, so the map holds one
         // entry per name.
         result.put(acl.getPrincipal().getName(), Arrays.toString(acl.getRoles()) + "," + acl.isPropagate());
      }
      return result;
   }

   @Test
   void childFollowsTheParentsPropagatingPermissions() throws Exception {
      VdcStaticPermissionPropagationUtil util = Example.bean(VdcStaticPermissionPropagationUtil.class);
      URI vdc = newDocument("Vdc");
      URI cluster = newDocument("Cluster");
      // A document with no stored ACL yields null rather than an empty array.
      assertNull(util.getPermissionsForObject(vdc));

      util.resetPermissionsToObject(vdc, List.of(acl("CORP\\alice", false, true, 1001),
            acl("localos\\bob", false, false, -3)));
      // Only entries with propagate set are copied: the CORP entry (propagate true, role 1001)
      // reaches the cluster, and the localos entry (propagate false) does not.
      util.propagatePermissionsOnAttachChildEntity(vdc, cluster);
      assertEquals(Map.of("CORP\\alice", "[1001],true"), entries(util.getPermissionsForObject(cluster)));

      AccessControl[] before = util.getPermissionsForObject(vdc);
      AccessControl[] after = { acl("localos\\bob", false, true, -2) };
      util.resetPermissionsToObject(vdc, Arrays.asList(after));
      // The delta is computed from the parent's lists before and after the reset, keyed by
      // principal name. It is then applied to children without reading the parent again.
      Map<String, AccessControl> delta = util.findChangedObjectPermissions(vdc.toString(),
            Map.of(vdc.toString(), before), Map.of(vdc.toString(), after));
      // Applying the delta removes the CORP entry, which is gone from the parent, and adds the
      // localos entry, which now propagates with role -2. The cluster ends with that entry alone.
      util.propagatePermissionsToChildOnChange(cluster.toString(), delta);
      assertEquals(Map.of("localos\\bob", "[-2],true"), entries(util.getPermissionsForObject(cluster)));
      URI newCluster = newDocument("Cluster"); // no permissions of its own yet
      // A child with no ACL of its own still receives the added entries, so the delta path needs
      // no existing list on the child.
      util.propagatePermissionsToChildOnChange(newCluster.toString(), delta);
      assertEquals(Map.of("localos\\bob", "[-2],true"), entries(util.getPermissionsForObject(newCluster)));

      util.removePropagatedPermissionsFromChild(vdc, cluster);
      // After the removal the child's list is empty but present, unlike the null read back for a
      // document that was never written.
      assertEquals(0, util.getPermissionsForObject(cluster).length);
   }

   @Test
   void entriesWithUnknownRolesAreLeftOutOnAttach() throws Exception {
      VdcStaticPermissionPropagationUtil util = Example.bean(VdcStaticPermissionPropagationUtil.class);
      URI vdc = newDocument("Vdc");
      URI cluster = newDocument("Cluster");
      // a role removed from the service after it was granted: only the seed can store that
      InventoryServer inventory = Servers.find("https://vc.example.local/invsvc/vmomi/sdk", InventoryServer.class);
      inventory.seed("acl " + vdc + " user CORP\\alice 1001 propagate");
      inventory.seed("acl " + vdc + " user localos\\bob -2");
      inventory.seed("acl " + vdc + " group vsphere.local\\DCAdmins 4242 propagate");

      // Of the three seeded entries only the CORP one is copied. The localos entry does not
      // propagate, and the group entry carries a role the service does not know, so it is left
      // out.
      util.propagatePermissionsOnAttachChildEntity(vdc, cluster);
      assertEquals(Map.of("CORP\\alice", "[1001],true"), entries(util.getPermissionsForObject(cluster)));
      // The parent's list as read back also lacks the group entry, so entries with unknown roles
      // are dropped on reading as well.
      assertEquals(Set.of("CORP\\alice", "localos\\bob"), entries(util.getPermissionsForObject(vdc)).keySet());
   }

   @Test
   void changesBetweenPermissionLists() throws Exception {
      VdcStaticPermissionPropagationUtil util = Example.bean(VdcStaticPermissionPropagationUtil.class);
      AccessControl a = acl("A", false, true, -2);
      AccessControl b = acl("B", false, true, -2);
      AccessControl bStopped = acl("B", false, false, -2);
      AccessControl c = acl("C", false, true, -3);
      AccessControl x = acl("X", false, false, -3);
      AccessControl[] none = {};

      // Trace: before {A, B}, after {B not propagating, C}. A is gone and B stopped propagating,
      // so both map to null, which means remove them from children. C is new and propagates, so it
      // maps to itself.
      Map<String, AccessControl> delta = util.findChangedPermissions(new AccessControl[] { a, b },
            new AccessControl[] { bStopped, c });
      Map<String, AccessControl> expected = new HashMap<>();
      expected.put("A", null);
      expected.put("B", null);
      expected.put("C", c);
      assertEquals(expected, delta);
      // With nothing before, only propagating new entries count: X has propagate false and gets no
      // key, while C is added.
      assertEquals(Map.of("C", c), util.findChangedPermissions(none, new AccessControl[] { x, c }));
      expected.remove("C");
      // With nothing after, every entry that propagated before maps to null. X never propagated,
      // so it has no key, and the result is {A=null, B=null}.
      assertEquals(expected, util.findChangedPermissions(new AccessControl[] { a, b, x }, none));
      // Null maps on both sides give an empty delta rather than an exception. The next line shows
      // that a missing old map counts as an empty list.
      assertEquals(Map.of(), util.findChangedObjectPermissions("urn:none", null, null));
      assertEquals(Map.of("B", b), util.findChangedObjectPermissions("urn:o", null, Map.of("urn:o", new AccessControl[] { b })));

      delta = new HashMap<>();
      delta.put("A", null);
      delta.put("C", c);
      // Starting from a child's list {A, X}, A is removed by its null entry, X is kept and C is
      // added, giving [C, X].
      List<AccessControl> updated = util.findUpdatedPermissions(new AccessControl[] { a, x }, delta);
      assertEquals(List.of(c, x), updated);
   }

   @Test
   void systemReadForUsersWithoutItOrADenial() throws Exception {
      VdcStaticPermissionPropagationUtil util = Example.bean(VdcStaticPermissionPropagationUtil.class);
      URI folder = newDocument("Folder");
      util.resetPermissionsToObject(folder, List.of(acl("vsphere.local\\Administrator", false, false, -5)));
      // Of the three principals only the localos one gains an entry: role -2, not propagating. The
      // Administrator's existing -5 entry is left as it was, and the CORP principal gains nothing.
      util.assignSystemReadOnObject(folder, List.of(new PrincipalImpl("CORP\\alice", false),
            new PrincipalImpl("localos\\bob", false), new PrincipalImpl("vsphere.local\\Administrator", false)));
      assertEquals(Map.of("vsphere.local\\Administrator", "[-5],false", "localos\\bob", "[-2],false"),
            entries(util.getPermissionsForObject(folder)));
   }

   @Test
   void groupsOfAUserThroughSsoAdmin() throws Exception {
      VdcStaticPermissionPropagationUtil util = Example.bean(VdcStaticPermissionPropagationUtil.class);
      // alice is in Engineering, which is in DCAdmins, which is in Administrators
      assertEquals(Set.of("corp.example.com\\Engineering", "vsphere.local\\DCAdmins",
            "vsphere.local\\Administrators"), util.findAllGroupsForUser("CORP\\alice"));
      // A localos user, a name without a domain and an unknown user all give an empty set rather
      // than an error.
      assertEquals(Set.of(), util.findAllGroupsForUser("localos\\bob"));
      assertEquals(Set.of(), util.findAllGroupsForUser("alice"));
      assertEquals(Set.of(), util.findAllGroupsForUser("CORP\\nobody"));
   }
}
