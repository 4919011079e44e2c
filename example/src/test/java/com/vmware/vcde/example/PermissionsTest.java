/*
 * Drives PermissionApi against the authorization service of the example context. It sets, lists,
 * checks and removes entries on one library URN, then looks at the faults for an unknown role and
 * for an endpoint that no server answers. Every PermissionApi call returns a future, so a failure
 * is read as the cause of the ExecutionException thrown by get. The last test submits Checked
 * activities to the SimpleActivityExecutor. A failing synchronous or asynchronous validator
 * rejects the activity before its first phase runs, and with both validators passing the activity
 * runs.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vcde.common.services.authorization.PermissionApi;
import com.vmware.vcde.common.services.authorization.impl.PermissionInfo;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.common.services.validations.SimpleActivityAsyncValidator;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.ActivityHookParameters;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import standin.Servers;

/** S8: permissions through the authorization service, run as activities; activity validation. */
class PermissionsTest {

   /**
    * Both permission tests use this one document, and each of them leaves it with no entries at
    * its end.
    */
   static final String LIBRARY = "urn:vapi:com.vmware.content.Library:lib-permissions-test";
   static final List<String> READ = List.of("System.Read");

   @Test
   void setListCheckAndRemovePermissions() throws Exception {
      PermissionApi permissions = Example.bean(PermissionApi.class);
      permissions.set(LIBRARY, new PermissionInfo(LIBRARY, "bob@localos", false, "-2", false)).get();
      permissions.set(LIBRARY, new PermissionInfo(LIBRARY, "vsphere.local\\DCAdmins", true, "-1", true)).get();
      // describe flattens each entry to principal, group flag, role id and propagate, so the
      // user's entry and the group's entry are compared as plain strings in the order the service
      // lists them.
      assertEquals(List.of("bob@localos false -2 false", "vsphere.local\\DCAdmins true -1 true"),
            describe(permissions.list(LIBRARY).get()));
      // The check passes an empty group list, so only the user's own entry counts. Role -2 passes
      // the READ check but not ModifyPermissions.
      assertTrue(permissions.hasPrivileges(LIBRARY, "bob@localos", List.of(), READ).get());
      assertFalse(permissions.hasPrivileges(LIBRARY, "bob@localos", List.of(),
            List.of("Authorization.ModifyPermissions")).get());

      permissions.remove(LIBRARY, "bob@localos", false).get();
      // Removing an entry that is already gone completes normally, so a repeated removal does no
      // harm.
      permissions.remove(LIBRARY, "bob@localos", false).get();
      assertEquals(List.of("vsphere.local\\DCAdmins true -1 true"), describe(permissions.list(LIBRARY).get()));
      permissions.remove(LIBRARY, "vsphere.local\\DCAdmins", true).get();
      assertEquals(List.of(), permissions.list(LIBRARY).get());
   }

   @Test
   void unknownRoleAndUnreachableService() throws Exception {
      PermissionApi permissions = Example.bean(PermissionApi.class);
      // An unknown role fails the future with NotFound and stores nothing, as the empty list right
      // after shows.
      NotFound notFound = assertInstanceOf(NotFound.class, failure(
            permissions.set(LIBRARY, new PermissionInfo(LIBRARY, "bob@localos", false, "-99", false))));
      assertEquals("The role -99 was not found.", notFound.getMessages().get(0).getDefaultMessage());
      assertEquals(List.of(), permissions.list(LIBRARY).get());

      // The URL comes from the lookup manager, so the test replaces exactly the server the
      // PermissionApi talks to.
      String url = Example.bean(LookupManager.class).getAuthzServiceEndPoint(true).getUrl().toString();
      ApiProvider authz = Servers.find(url, ApiProvider.class);
      // A plain string takes the place of the server object at that URL, and the finally block
      // puts the original back so later tests reach it again.
      Servers.register(url, "no server answers here");
      try {
         for (Future<?> call : List.of(
               permissions.set(LIBRARY, new PermissionInfo(LIBRARY, "bob@localos", false, "-2", false)),
               permissions.remove(LIBRARY, "bob@localos", false), permissions.list(LIBRARY),
               permissions.hasPrivileges(LIBRARY, "bob@localos", List.of(), READ))) {
            // Set, remove, list and the privilege check all report the unreachable endpoint as the
            // same ServiceUnavailable fault.
            assertInstanceOf(ServiceUnavailable.class, failure(call));
         }
      } finally {
         Servers.register(url, authz);
      }
   }

   @Test
   void validationHookRejectsAnActivityWhoseValidatorFails() throws Exception {
      SimpleActivityExecutor executor = Example.bean(SimpleActivityExecutor.class);
      IllegalArgumentException invalid = new IllegalArgumentException("invalid");

      Checked syncFails = new Checked(invalid, null);
      Throwable rejected = failure(executor.submit(syncFails));
      assertInstanceOf(RejectedActivityExecutionException.class, rejected);
      // The exception thrown by the synchronous validator becomes the cause of the rejection
      // itself.
      assertSame(invalid, rejected.getCause());

      Checked asyncFails = new Checked(null, invalid);
      rejected = failure(executor.submit(asyncFails));
      assertInstanceOf(RejectedActivityExecutionException.class, rejected);
      // For the asynchronous validator the exception is checked in the activity's hook state under
      // the rejection key, not as the cause.
      assertSame(invalid, asyncFails.getHookState(ActivityHookParameters.HOOK_ERROR_ACTIVITY_REJECTED.toString()));
      // Neither rejected activity reached phaseBegin, so validation runs before the first phase.
      assertFalse(syncFails.ran || asyncFails.ran);

      // With both validators passing, phaseBegin finishes with "ran", and that becomes the
      // future's value.
      assertEquals("ran", executor.submit(new Checked(null, null)).get());
   }

   private static Throwable failure(Future<?> future) {
      // Asserts that get throws and returns the cause: the fault or rejection the future failed
      // with.
      return assertThrows(ExecutionException.class, future::get).getCause();
   }

   private static List<String> describe(List<PermissionInfo> permissions) {
      List<String> result = new ArrayList<>();
      for (PermissionInfo p : permissions) {
         result.add(p.principal + " " + p.isGroup + " " + p.roleId + " " + p.propagate);
      }
      return result;
   }

   /** An activity with both validators, each failing with the given exception (none: passing). */
   static class Checked extends SimpleActivity<String> implements SimpleActivityValidator, SimpleActivityAsyncValidator {
      private final RuntimeException syncFailure;
      private final RuntimeException asyncFailure;
      /**
       * Set by phaseBegin on an executor thread and read by the test thread, hence volatile.
       */
      volatile boolean ran;

      Checked(RuntimeException syncFailure, RuntimeException asyncFailure) {
         this.syncFailure = syncFailure;
         this.asyncFailure = asyncFailure;
      }

      @Override
      public void validate() {
         if (syncFailure != null) {
            throw syncFailure;
         }
      }

      @Override
      public ListenableFuture<Void> validateAsync() {
         // Returns a future that is already done, either failed or successful, so the executor
         // sees the outcome at once.
         return asyncFailure == null ? Futures.immediateFuture(null) : Futures.immediateFailedFuture(asyncFailure);
      }

      @Override
      public Phase phaseBegin() {
         ran = true;
         return finish("ran");
      }
   }
}
