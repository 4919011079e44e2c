package com.vmware.vcde.util.vapi;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.LinkedList;
import java.util.List;

/**
 * Builder-like helper class for Vapi errors. It allows to specify what class of
 * Error to build, and then add one ore more messages. Once the class is
 * specified, messages can be added to that error in a chain-like behavior; at
 * the end of the chain the object is built and returned:
 * 
 * <code> throw new VapiErrorBuilder(NotFound.class) .append(BaseMessageKeys.ERROR1, param1) .build(); </code>
 *
 */
public class VapiErrorBuilder {

   /** The class of the error. */
   private final Class<? extends Error> errorClass;

   /** The Vapi localizable messages. */
   private final List<LocalizableMessage> messages = new LinkedList<LocalizableMessage>();

   /**
    * Constructor which sets the error class.
    * 
    * @param errorClass
    *           the error class
    */
   public VapiErrorBuilder(Class<? extends Error> errorClass) {
      // errorClass needs an accessible no-argument constructor, or build throws
      // IllegalArgumentException.
      this.errorClass = errorClass;
   }

   /**
    * Appends a message to the errorMessage list collection; uses the bundle
    * key to retrieve the localizable message.
    * 
    * @param bundleKey
    *           key of message in ENUM class
    * @param args
    *           dynamic argument, array by convention
    * @return builder object
    */
   public VapiErrorBuilder append(BaseMessageKeys bundleKey, Object... args) {
      // Messages keep the order of append calls. Arguments are resolved into the message
      // immediately.
      messages.add(bundleKey.getLocalizable(args));
      return this;
   }

   /**
    * Appends the given localizable message to the errorMessage list
    * collection.
    *
    * @param localizableMessage
    *           localizable message
    * @return builder object
    */
   public VapiErrorBuilder append(LocalizableMessage localizableMessage) {
      messages.add(localizableMessage);
      return this;
   }

   /**
    * Builds the final Error object, with all the messages appended up to now.
    * 
    * @return the built error object
    */
   public Error build() {
      Error resultError;
      try {
         // Every build creates a fresh error instance.
         resultError = errorClass.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
         throw new IllegalArgumentException("Failed to invoke newInstance on class "
               + errorClass.getName(), e);
      }
      // All messages appended so far are set at once. With no appends, the list is empty.
      resultError.setMessages(messages);
      return resultError;
   }

   /**
    * Builds an error with the given class and message. Wrapper used to make
    * generic.
    * 
    * @param errorClass
    *           class
    * @param bundleKey
    *           bundle key
    * @param args
    *           arguments for the message in the bundle
    * @param <T>
    *           returned error object
    * @return error object
    */
   @SuppressWarnings("unchecked")
   public static <T extends Error> T build(Class<T> errorClass, BaseMessageKeys bundleKey,
         Object... args) {
      Error error = new VapiErrorBuilder(errorClass).append(bundleKey, args).build();
      // The cast cannot fail, because the instance was created from errorClass itself.
      return errorClass.cast(error);
   }

   /**
    * Builds an error with the given class and message.
    *
    * @param errorClass
    *           class
    * @param localizableMessage
    *           Vapi localizable object
    * @param <T>
    *           returned error object
    * @return error object
    */
   @SuppressWarnings("unchecked")
   public static <T extends Error> T build(Class<T> errorClass, LocalizableMessage localizableMessage) {
      Error error = new VapiErrorBuilder(errorClass).append(localizableMessage).build();
      return errorClass.cast(error);
   }

   /**
    * Builds a Vapi Error with the given class and messages list. Uses the native
    * List<LocalizableMessage> datatype
    *
    * @param errorClass
    *           Vapi Error class
    * @param messages
    *           Messages list
    * @param <T>
    *           returned error object
    * @return error object
    */
   @SuppressWarnings("unchecked")
   public static <T extends Error> T build(Class<T> errorClass, List<LocalizableMessage> messages) {
      // Built with no messages, which are then replaced by the given list as is.
      Error error = new VapiErrorBuilder(errorClass).build();
      error.setMessages(messages);
      return errorClass.cast(error);
   }

   /**
    * Builds an error for the given throwable and message.
    *
    * @param t
    *           Exception
    * @param bundleKey
    *           bundle key of the message
    * @param args
    *           arguments for the message in the bundle
    * @return Translated Vapi Error
    */
   public static Error build(Throwable t, BaseMessageKeys bundleKey, Object... args) {
      // The message is resolved from bundleKey and args before the throwable is mapped.
      return build(t, bundleKey.getLocalizable(args));

   }

   /**
    * Builds a Vapi Error from the given Exception. A Vapi Error keeps its
    * class, IllegalArgumentException maps to InvalidArgument,
    * ManagedObjectNotFound to NotFound and anything else to
    * InternalServerError.
    *
    * @param t
    *           Exception
    * @param localizableMessage
    *           Message
    * @return Vapi Error object
    */
   public static Error build(Throwable t, LocalizableMessage localizableMessage) {
      // A thrown Vapi Error keeps its class, but only localizableMessage is set on the new
      // instance, not the original messages.
      if (t instanceof Error) {
         Error e = (Error) t;
         return build(e.getClass(), localizableMessage);
      }

      Class<? extends Error> clazz = InternalServerError.class;
      // Subclasses map too: NumberFormatException becomes InvalidArgument.
      if (t instanceof IllegalArgumentException) {
         clazz = InvalidArgument.class;
      }
      // Checked after IllegalArgumentException, so NotFound wins if both checks match.
      if (t instanceof ManagedObjectNotFound) {
         clazz = NotFound.class;
      }

      return build(clazz, localizableMessage);
   }
}
