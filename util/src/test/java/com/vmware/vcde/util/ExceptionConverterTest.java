/*
 * Checks ExceptionConverter in both directions. Vim faults and arbitrary throwables become vAPI
 * Error subclasses carrying bundle-backed messages, and vAPI errors become vim faults with their
 * messages, arguments and stack trace carried over. The tests pin down which class each fault maps
 * to, including subclasses that must not fall back to their parent's mapping. They also cover how
 * a fault's own messages are merged, that wrapping exceptions are peeled off before mapping, and
 * which throwables convertToVApiError reports as handled.
 */
package com.vmware.vcde.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoDiskSpace;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SystemError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class ExceptionConverterTest {

   @Test
   void duplicateNameBecomesAlreadyExistsWithBundleText() {
      // The managed object's type and the fault's name become the message arguments in that order.
      // The default text is the bundle template with those arguments filled in, and the id is the
      // MessageKeys class name followed by the key.
      Error error = ExceptionConverter.convertToVApiError(
            new DuplicateName("vm-a", new ManagedObjectReference("VirtualMachine", "vm-1")));

      assertInstanceOf(AlreadyExists.class, error);
      LocalizableMessage message = error.getMessages().get(0);
      assertEquals("com.vmware.vcde.util.MessageKeys.duplicate_name", message.getId());
      assertEquals("An object of type VirtualMachine named vm-a already exists.", message.getDefaultMessage());
      assertEquals(Arrays.asList("VirtualMachine", "vm-a"), message.getArgs());
   }

   @Test
   void vapiNotFoundBecomesVimNotFoundWithItsMessages() {
      NotFound notFound = new NotFound();
      List<LocalizableMessage> messages = new ArrayList<>();
      messages.add(new LocalizableMessage("item.missing", "Item x is missing", Arrays.asList("x")));
      notFound.setMessages(messages);

      // Each vAPI message becomes a vim LocalizableMessage whose arguments are keyed by position,
      // starting at "0". Here the single message's default text also becomes the exception text.
      Exception fault = ExceptionConverter.convertToVimException(notFound);

      assertInstanceOf(com.vmware.vim.binding.vim.fault.NotFound.class, fault);
      com.vmware.vim.binding.vmodl.LocalizableMessage vimMessage =
            ((com.vmware.vim.binding.vim.fault.NotFound) fault).getFaultMessage()[0];
      assertEquals("item.missing", vimMessage.getKey());
      assertEquals("x", vimMessage.getArg()[0].getValue());
      assertEquals("0", vimMessage.getArg()[0].getKey());
      assertEquals("Item x is missing", fault.getMessage());
      // The stack trace is copied over, so the vim fault still shows where the vAPI error was
      // raised.
      assertArrayEquals(notFound.getStackTrace(), fault.getStackTrace());
   }

   @Test
   void unknownThrowableBecomesInternalServerErrorWithUnhandledText() {
      Error error = ExceptionConverter.convertToVApiError(new IllegalStateException("boom"));
      assertInstanceOf(InternalServerError.class, error);
      assertEquals("An unexpected error occurred: boom", error.getMessages().get(0).getDefaultMessage());

      // With no exception message, the class name fills the unexpected-error text instead.
      RuntimeFault fault = (RuntimeFault) ExceptionConverter.convertToVimException(new IllegalStateException());
      assertEquals("An unexpected error occurred: java.lang.IllegalStateException",
            fault.getFaultMessage()[0].getMessage());
   }

   @Test
   void nestedFaultsMapByTheirMostSpecificType() {
      // FileNotFound and NoDiskSpace are FileFault subclasses, so each must get its own mapping
      // rather than FileFault's. Plain FileFault maps to the base Error class itself, which is why
      // getClass is compared exactly instead of using assertInstanceOf.
      assertInstanceOf(ResourceInaccessible.class, ExceptionConverter.convertToVApiError(new FileNotFound()));
      assertInstanceOf(UnableToAllocateResource.class, ExceptionConverter.convertToVApiError(new NoDiskSpace()));
      assertEquals(Error.class, ExceptionConverter.convertToVApiError(new FileFault()).getClass());
      assertInstanceOf(Unauthenticated.class, ExceptionConverter.convertToVApiError(new InvalidLogin()));
      assertInstanceOf(InternalServerError.class, ExceptionConverter.convertToVApiError(new SystemError("x")));
      // The not-found text is built from the reference's value and type.
      Error notFound = ExceptionConverter.convertToVApiError(
            new ManagedObjectNotFound(new ManagedObjectReference("Folder", "group-1")));
      assertEquals("The object group-1 of type Folder was not found.",
            notFound.getMessages().get(0).getDefaultMessage());
   }

   @Test
   void faultMessagesAreAppendedAfterTheBuilderMessageButBacktraceIsSkipped() {
      SystemError fault = new SystemError("x");
      // Reuses the converter's vAPI-to-vim message conversion to make a vim message from the
      // generic error key with "detail" as its argument.
      com.vmware.vim.binding.vmodl.LocalizableMessage own = ExceptionConverter
            .convertVApiLocalizableMessageToVimLocalizableMessage(MessageKeys.error.getLocalizable("detail"));
      com.vmware.vim.binding.vmodl.LocalizableMessage backtrace =
            new com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl();
      backtrace.setKey("backtrace");
      backtrace.setMessage("at somewhere");
      // The fault carries two messages. The one built from the error key is appended after the
      // message the converter builds itself, while the one keyed "backtrace" is dropped, so the
      // result has 2 messages rather than 3.
      fault.setFaultMessage(new com.vmware.vim.binding.vmodl.LocalizableMessage[] { own, backtrace });

      Error error = ExceptionConverter.convertToVApiError(fault);

      assertEquals(2, error.getMessages().size());
      assertEquals("The operation failed: detail", error.getMessages().get(1).getDefaultMessage());
   }

   @Test
   void wrappedExceptionsAreUnwrappedAndVapiDataGivesTheProperty() {
      ArgumentLocations locations = new ArgumentLocations();
      locations.setPrimary("spec.name");
      com.vmware.vapi.std.errors.InvalidArgument invalid = new com.vmware.vapi.std.errors.InvalidArgument();
      invalid.setData(locations);

      // Both ExecutionException layers are removed before mapping. The primary location in the
      // vAPI error's ArgumentLocations data then becomes the vim InvalidArgument's invalid
      // property.
      Exception fault = ExceptionConverter.convertToVimException(
            new ExecutionException(new ExecutionException(invalid)));

      assertEquals("spec.name", ((InvalidArgument) fault).getInvalidProperty());
   }

   @Test
   void onlyFaultsCancellationsAndRejectionsAreHandled() {
      // Vim faults and CancellationException count as handled, while vAPI errors and ordinary
      // runtime exceptions do not.
      assertTrue(ExceptionConverter.isHandledByConvertToVApiError(new SystemError("x")));
      assertTrue(ExceptionConverter.isHandledByConvertToVApiError(new CancellationException()));
      assertFalse(ExceptionConverter.isHandledByConvertToVApiError(new NotFound()));
      assertFalse(ExceptionConverter.isHandledByConvertToVApiError(new IllegalStateException()));
   }
}
