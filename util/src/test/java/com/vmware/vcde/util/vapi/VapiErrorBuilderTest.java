/*
 * Checks VapiErrorBuilder's fluent and static forms. Each appended key adds one message in order,
 * with an id of the MessageKeys class name plus the key and default text that fills the key's
 * template with the arguments. The throwable form picks the Error subclass from the throwable it
 * is given, and an Error class the builder cannot construct is refused.
 */
package com.vmware.vcde.util.vapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.MessageKeys;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VapiErrorBuilderTest {

   @Test
   void builderAndStaticFormsGiveTheClassWithTheKeysMessages() {
      Error built = new VapiErrorBuilder(NotFound.class)
            .append(MessageKeys.not_found, "vm-1")
            .append(MessageKeys.invalid_name, "a/b")
            .build();
      assertInstanceOf(NotFound.class, built);
      assertEquals("The object was not found: vm-1", built.getMessages().get(0).getDefaultMessage());
      assertEquals(Arrays.asList("a/b"), built.getMessages().get(1).getArgs());

      InvalidArgument invalid = VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_argument, "spec");
      assertEquals("com.vmware.vcde.util.MessageKeys.invalid_argument", invalid.getMessages().get(0).getId());
      assertEquals("The argument spec is not valid.", invalid.getMessages().get(0).getDefaultMessage());
   }

   @Test
   void throwableFormMapsTheThrowableToAnErrorClass() {
      // NumberFormatException maps to InvalidArgument, both ManagedObjectNotFound and vAPI
      // NotFound map to NotFound, and any other runtime exception maps to InternalServerError.
      assertInstanceOf(InvalidArgument.class,
            VapiErrorBuilder.build(new NumberFormatException(), MessageKeys.error, "x"));
      assertInstanceOf(NotFound.class, VapiErrorBuilder.build(new ManagedObjectNotFound(), MessageKeys.error, "x"));
      assertInstanceOf(NotFound.class, VapiErrorBuilder.build(new NotFound(), MessageKeys.error, "x"));
      assertInstanceOf(InternalServerError.class, VapiErrorBuilder.build(new RuntimeException(), MessageKeys.error, "x"));
   }

   @Test
   void anErrorClassWithoutPublicConstructorIsRefused() {
      assertThrows(IllegalArgumentException.class, () -> new VapiErrorBuilder(Hidden.class).build());
   }

   /**
    * Its only constructor is private, so the builder cannot instantiate it and throws
    * IllegalArgumentException instead.
    */
   static class Hidden extends Error {
      private static final long serialVersionUID = 1L;

      private Hidden() {
      }
   }
}
