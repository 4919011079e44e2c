/*
 * Translates failures in both directions between vAPI standard errors and VMOMI vim faults.
 * convertToVimException unwraps execution wrappers, returns VMOMI faults unchanged, sends vAPI
 * errors to convertVApiErrorToException, and wraps anything else in a RuntimeFault carrying an
 * unhandled_error message. convertToVApiError walks an ordered instanceof chain that goes from
 * specific fault subtypes down to RuntimeFault and MethodFault, builds the result through
 * VapiErrorBuilder with a MessageKeys entry, and then appends the source fault's own messages. The
 * message helpers convert localizable messages between the two models. No state is shared beyond
 * the logger and one constant key.
 */
package com.vmware.vcde.util;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.Canceled;
import com.vmware.vapi.std.errors.ConcurrentChange;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidRequest;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.TimedOut;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vim.fault.CannotAccessFile;
import com.vmware.vim.binding.vim.fault.CannotAccessLocalSource;
import com.vmware.vim.binding.vim.fault.CannotAccessNetwork;
import com.vmware.vim.binding.vim.fault.CannotAccessVmComponent;
import com.vmware.vim.binding.vim.fault.CannotAccessVmDevice;
import com.vmware.vim.binding.vim.fault.CannotAccessVmDisk;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.fault.CustomizationFault;
import com.vmware.vim.binding.vim.fault.DatastoreNotWritableOnHost;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.FileLocked;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.FileNotWritable;
import com.vmware.vim.binding.vim.fault.InaccessibleDatastore;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InsufficientStorageSpace;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.MigrationFault;
import com.vmware.vim.binding.vim.fault.MissingLinuxCustResources;
import com.vmware.vim.binding.vim.fault.MissingWindowsCustResources;
import com.vmware.vim.binding.vim.fault.NicSettingMismatch;
import com.vmware.vim.binding.vim.fault.NoCompatibleDatastore;
import com.vmware.vim.binding.vim.fault.NoDiskSpace;
import com.vmware.vim.binding.vim.fault.NoDisksToCustomize;
import com.vmware.vim.binding.vim.fault.ResourceNotAvailable;
import com.vmware.vim.binding.vim.fault.StorageVmotionIncompatible;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.fault.UncustomizableGuest;
import com.vmware.vim.binding.vim.fault.VmConfigFault;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.HostCommunication;
import com.vmware.vim.binding.vmodl.fault.HostNotConnected;
import com.vmware.vim.binding.vmodl.fault.HostNotReachable;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.MethodNotFound;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

/**
 * A utility class that converts exceptions from one type to another.
 *
 */
public class ExceptionConverter {
   private static final Logger logger = LoggerHelper.getLogger(ExceptionConverter.class);
   /**
    * When vim fault messages are copied into a vAPI error, any message whose key equals this value
    * is dropped, so stack text never reaches the vAPI message list.
    */
   private static final String BACKTRACE_KEY = "backtrace";

   /**
    * Convert the given exception to either a VMOMI MethodFault or RuntimeFault.
    * If the given exception cannot be converted specifically, a simple RuntimeFault is returned.
    *
    * @param exception
    *           An exception to convert to a MethodFault or RuntimeFault.
    * @return The converted exception wrapped in a VMOMI MethodFault or RuntimeFault.
    */
   public static Exception convertToVimException(Throwable exception) {
      // With assertions disabled, a null input fails every instanceof test and then throws a
      // NullPointerException at getCause().
      assert exception != null : "The input parameter, exception, cannot be null";
      
      // VMOMI faults are returned as the same instance, with no copy or rewrap, so the caller gets
      // exactly what was thrown.
      if (exception instanceof MethodFault) {
        return (MethodFault)exception;
      } else if (exception instanceof RuntimeFault) {
         return (RuntimeFault)exception;
      } else if (exception instanceof com.vmware.vapi.std.errors.Error) {
         // A vAPI error is mapped by its type and does not go through the wrapper unwrapping
         // below.
         return convertVApiErrorToException((com.vmware.vapi.std.errors.Error)exception);
      }

      // If this is a wrapped exception, get the original
      // cause and then try to convert that.
      Throwable t = exception.getCause();
      // Only Guava's UncheckedExecutionException and ExecutionException are unwrapped, and the
      // recursion peels nested wrappers. For example, an ExecutionException around an
      // UncheckedExecutionException around a vim NotFound returns that NotFound. A wrapper with a
      // null cause, or any other exception type that has a cause, is converted as itself.
      if (t != null
            && (exception instanceof UncheckedExecutionException
                  || exception instanceof ExecutionException)) {
         return convertToVimException(t);
      } else {
         // Anything not recognised above becomes a generic RuntimeFault. Only its text and stack
         // trace survive, not its type.
         return convertThrowableToRuntimeFault(exception);
      }
   }

   /**
    * Convert a VAPI Error to a Java Exception, mostly derived from a VMOMI MethodFault or RuntimeFault.
    * The messages, cause and stack trace of the VAPI error are copied to the result.
    *
    * @param vApiError The VAPI error to convert to a VMOMI MethodFault or RuntimeFault
    * @return The VMOMI Exception representing the VAPI Error.
    */
   public static Exception convertVApiErrorToException(com.vmware.vapi.std.errors.Error vApiError) {
      assert vApiError != null : "Input parameter, vApiError, cannot be null";

      // Every branch of the chain below assigns fault, and the final else supplies a SystemError,
      // so fault is non-null by the time messages are copied.
      Exception fault = null;
      if (vApiError instanceof InvalidArgument) {
         if (vApiError.getData() != null) {
            // The error data is cast to ArgumentLocations, and its primary location becomes the
            // vim InvalidArgument's invalid property. Without data, the fault is built with no
            // property.
            String property = ((ArgumentLocations)vApiError.getData()).getPrimary();
            fault = new com.vmware.vim.binding.vmodl.fault.InvalidArgument(property);
         } else {
            fault = new com.vmware.vim.binding.vmodl.fault.InvalidArgument();
         }
      } else if (vApiError instanceof AlreadyExists) {
         if (vApiError.getData() != null) {
            // For AlreadyExists, the primary argument location is used as the name of the existing
            // entity.
            String existingName = ((ArgumentLocations)vApiError.getData())
                  .getPrimary();
            fault = new com.vmware.vim.binding.vim.fault.AlreadyExists(existingName);
         } else {
            fault = new com.vmware.vim.binding.vim.fault.AlreadyExists();
         }
      } else if (vApiError instanceof Canceled) {
         fault = new RequestCanceled();
      } else if (vApiError instanceof ConcurrentChange) {
         // ConcurrentModificationException is a plain Java exception and neither vim fault type,
         // so the message and cause copying below only logs at debug level for it.
         fault = new ConcurrentModificationException();
      } else if (vApiError instanceof InvalidRequest) {
         fault = new com.vmware.vim.binding.vmodl.fault.InvalidRequest();
      } else if (vApiError instanceof NotFound || vApiError instanceof ResourceInaccessible) {
         // Both NotFound and ResourceInaccessible become the vim NotFound fault, so the difference
         // between the two is lost after conversion.
         fault = new com.vmware.vim.binding.vim.fault.NotFound();
      } else if (vApiError instanceof OperationNotFound) {
         fault = new MethodNotFound();
      } else if (vApiError instanceof ResourceBusy) {
         fault = new ConcurrentAccess();
      } else if (vApiError instanceof ResourceInUse) {
         fault = new com.vmware.vim.binding.vim.fault.ResourceInUse();
      } else if (vApiError instanceof TimedOut) {
         // TimeoutException is also a plain Java exception, so, as with ConcurrentChange, messages
         // and cause are not attached to it.
         fault = new TimeoutException();
      } else if (vApiError instanceof UnableToAllocateResource) {
         fault = new InsufficientResourcesFault();
      } else if (vApiError instanceof NotAllowedInCurrentState) {
         fault = new InvalidState();
      } else if (vApiError instanceof Unauthenticated) {
         // Unauthenticated and Unauthorized both collapse to SecurityError. convertToVApiError
         // maps SecurityError to Unauthorized.
         fault = new SecurityError();
      } else if (vApiError instanceof Unauthorized) {
         fault = new SecurityError();
      } else if (vApiError instanceof Unsupported) {
         fault = new NotSupported();
      } else {
         // Any vAPI error type not listed, including InternalServerError and the base Error
         // itself, becomes a SystemError with an empty reason string.
         fault = new SystemError("");
      }

      // Set the fault message from the Error messages
      List<LocalizableMessage> vApiMsgs = vApiError.getMessages();
      // A null message list leaves the fault message unset. An empty list sets an empty array and
      // leaves the plain message untouched.
      if (vApiMsgs != null) {
         List<com.vmware.vim.binding.vmodl.LocalizableMessage> vimMsgs = new ArrayList<>();
         for (LocalizableMessage vApiMsg : vApiMsgs) {
            // Null entries in the vAPI list stay null in the vim list, because the converter
            // returns null for null input.
            vimMsgs.add(convertVApiLocalizableMessageToVimLocalizableMessage(vApiMsg));
         }
         // MethodFault is tested before RuntimeFault. Each branch sets the full localized message
         // array on the fault.
         if (fault instanceof MethodFault) {
            ((MethodFault) fault).setFaultMessage(
                  vimMsgs.toArray(new com.vmware.vim.binding.vmodl.LocalizableMessage[0]));
            // The plain message is filled only when the fault has none yet, and it takes the first
            // message's default text. For example, messages "Disk full" and "Retry later" give a
            // two-entry fault message array and the message "Disk full".
            if (fault.getMessage() == null && vimMsgs.size() > 0) {
               ((MethodFault) fault).setMessage(vimMsgs.get(0).getMessage());
            }
         } else if (fault instanceof RuntimeFault) {
            ((RuntimeFault) fault).setFaultMessage(
                  vimMsgs.toArray(new com.vmware.vim.binding.vmodl.LocalizableMessage[0]));
            if (fault.getMessage() == null && vimMsgs.size() > 0) {
               ((RuntimeFault) fault).setMessage(vimMsgs.get(0).getMessage());
            }
         } else {
            // Reached for fault types that are neither MethodFault nor RuntimeFault, such as
            // ConcurrentModificationException or TimeoutException, whose messages are then not
            // kept.
            logger.debug("No specific fault message for exception {0}",
                  new Object[]{fault.getClass().getSimpleName()});
         }
      }

      Throwable cause = vApiError.getCause();
      // Only a cause that is an Exception is attached. A java.lang.Error cause is dropped, and for
      // non-VMOMI results the cause is only logged.
      if (cause != null && cause instanceof Exception) {
         if (fault instanceof MethodFault) {
            ((MethodFault) fault).setFaultCause((Exception) cause);
         } else if (fault instanceof RuntimeFault) {
            ((RuntimeFault) fault).setFaultCause((Exception) cause);
         } else {
            logger.debug("No specific fault cause to be set for exception {0}",
                     new Object[]{fault.getClass().getSimpleName()});
         }
      }

      // The vAPI error's stack trace replaces the new fault's own trace, so logs point at where
      // the vAPI error was raised rather than at this converter.
      fault.setStackTrace(vApiError.getStackTrace());

      return fault;
   }

   /**
    * Convert an instance of Java Throwable to a simple RuntimeFault. Only the
    * message (or class name) and the stack trace of the Throwable are transferred.
    *
    * @param t a Java instance of Throwable.
    * @return RuntimeFault
    */
   private static RuntimeFault convertThrowableToRuntimeFault(Throwable t) {
      assert t != null : "The parameter, t, cannot be null";

      // Logged at trace level because reaching this point means the input had no specific mapping.
      logger.trace("Throwable is of type {0}. Convert to simple RuntimeFault",
            new Object[]{t.getClass().getSimpleName()});

      // The fault gets only a localized message and a stack trace. No cause is set, so the
      // original exception's cause chain is not carried over.
      RuntimeFault fault = new RuntimeFault();

      // A null or empty message falls back to the fully qualified class name. For example, new
      // IllegalStateException() yields "java.lang.IllegalStateException".
      String throwableMessage = StringUtils.isNotEmpty(t.getMessage()) ? t.getMessage() : t
            .getClass()
            .getName();
      // The text is wrapped in the unhandled_error key from the same message catalog as the vAPI
      // side, then converted so vim clients get a key and default message.
      LocalizableMessage vapiMessage = MessageKeys.unhandled_error.getLocalizable(throwableMessage);
      com.vmware.vim.binding.vmodl.LocalizableMessage vimMessage =
         convertVApiLocalizableMessageToVimLocalizableMessage(vapiMessage);

      // Only faultMessage is set here, not the plain message, so getMessage() on the result
      // depends on RuntimeFault's own behaviour.
      fault.setFaultMessage(new com.vmware.vim.binding.vmodl.LocalizableMessage[]{vimMessage});
      // Copying the stack trace keeps the origin of the failure visible even though the exception
      // type is replaced.
      fault.setStackTrace(t.getStackTrace());

      return fault;
   }

   /**
    * Converts vAPI's LocalizableMessage to VMODL's LocalizableMessage
    *
    * @param vApiLocalizableMsg
    *           the vAPI LocalizableMessage to be converted
    * @return
    *           the converted VMODL LocalizableMessage, or null if the input is null
    */
   public static com.vmware.vim.binding.vmodl.LocalizableMessage convertVApiLocalizableMessageToVimLocalizableMessage(
         LocalizableMessage vApiLocalizableMsg) {
      // Null passes through as null, so callers converting lists can get null elements back.
      if (vApiLocalizableMsg == null) {
         return null;
      }
      com.vmware.vim.binding.vmodl.LocalizableMessage vimLocalizedMsg = new LocalizableMessageImpl();
      // The vAPI message id becomes the vim key and the default message becomes the vim message
      // text.
      vimLocalizedMsg.setKey(vApiLocalizableMsg.getId());
      vimLocalizedMsg.setMessage(vApiLocalizableMsg.getDefaultMessage());
      // Arguments become KeyAnyValue pairs keyed by position as strings. For example, args
      // ["vm-1", "host-2"] give {"0": "vm-1"} and {"1": "host-2"}. Null args leave the vim arg
      // array unset.
      if (vApiLocalizableMsg.getArgs() != null) {
         KeyAnyValue[] keyValuePairs = new KeyAnyValue[vApiLocalizableMsg.getArgs().size()];
         int i = 0;
         for (String arg : vApiLocalizableMsg.getArgs()) {
            KeyAnyValue keyValue = new KeyAnyValueImpl();
            keyValue.setKey(String.valueOf(i));
            keyValue.setValue(arg);
            keyValuePairs[i++] = keyValue;
         }
         vimLocalizedMsg.setArg(keyValuePairs);
         return vimLocalizedMsg;
      }
      return vimLocalizedMsg;
   }

   /**
    * Checks whether the given throwable gets a specific mapping in convertToVApiError.
    *
    * @param throwable The throwable to check.
    * @return true for MethodFault, RuntimeFault, CancellationException and
    *         RejectedExecutionException, otherwise false.
    */
   public static boolean isHandledByConvertToVApiError(Throwable throwable) {
      // The instanceof checks also accept every subclass, so any vim fault counts as handled. A
      // vAPI error returns false here even though convertToVApiError returns it unchanged, and so
      // does any throwable that ends in the unhandled_error branch.
      if (!(throwable instanceof MethodFault || throwable instanceof RuntimeFault
            || throwable instanceof CancellationException
            || throwable instanceof RejectedExecutionException)) {
         return false;
      }
      return true;
   }

   /**
    * Converts from vim exceptions to vAPI exceptions
    *
    * @param t
    *           an exception that occurred while processing the operation, most probably a VMODL fault
    * @return the corresponding vAPI exception
    */
   public static com.vmware.vapi.std.errors.Error convertToVApiError(Throwable t) {
      // A null localized message becomes the empty string, so builders below never get a null msg.
      // A null t fails here with a NullPointerException.
      String msg = StringUtils.defaultString(t.getLocalizedMessage());
      logger.debug("Original exception message: {0}", new Object[]{msg});

      com.vmware.vapi.std.errors.Error error;
      if (t instanceof com.vmware.vapi.std.errors.Error) {
         // A vAPI error is returned as is. getFaultMessages yields an empty list for it, so the
         // final addAll adds nothing.
         error = (com.vmware.vapi.std.errors.Error) t;
      } else if (t instanceof HostNotConnected || t instanceof HostNotReachable
            || t instanceof HostCommunication || isCannotAccessEntityException(t)) {
         // Host unavailability and inaccessible entities are mapped to vApi ResourceInaccessible error
         error = VapiErrorBuilder.build(ResourceInaccessible.class,
               MessageKeys.resource_not_accessible, msg);
      } else if (t instanceof DuplicateName) {
         DuplicateName duplicateNameEx = (DuplicateName) t;
         // The message is built from the type name of the conflicting object's reference and the
         // duplicated name.
         error = VapiErrorBuilder.build(AlreadyExists.class, MessageKeys.duplicate_name,
               duplicateNameEx.getObject().getType(), duplicateNameEx.getName());
      } else if (t instanceof InvalidName) {
         InvalidName invalidNameEx = (InvalidName) t;
         error = VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_name,
               invalidNameEx.getName());
      } else if (t instanceof com.vmware.vim.binding.vmodl.fault.InvalidArgument) {
         com.vmware.vim.binding.vmodl.fault.InvalidArgument invalidArgumentEx = (com.vmware.vim.binding.vmodl.fault.InvalidArgument) t;
         // A missing invalid property is sent as an empty string rather than null.
         String invalidProperty = StringUtils.defaultString(invalidArgumentEx.getInvalidProperty());
         error = VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_argument,
               invalidProperty);
      } else if (t instanceof MethodNotFound) {
         MethodNotFound methodNotFoundEx = (MethodNotFound) t;
         String method = methodNotFoundEx.getMethod();
         ManagedObjectReference mob = methodNotFoundEx.getReceiver();
         // Both the method name and the receiver reference are passed as message arguments. The
         // builder decides how the reference is rendered.
         error = VapiErrorBuilder.build(OperationNotFound.class,
               MessageKeys.method_not_found, method, mob);
      } else if (t instanceof InvalidLogin) {
         error = VapiErrorBuilder.build(Unauthenticated.class, MessageKeys.unauthenticated_reason,
               msg);
      } else if (t instanceof InvalidType) {
         InvalidType invalidTypeEx = (InvalidType) t;
         // InvalidType reuses the invalid_argument key, with the argument name from the fault.
         error = VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_argument,
            invalidTypeEx.getArgument());
      } else if (t instanceof com.vmware.vim.binding.vmodl.fault.InvalidRequest) {
         error = VapiErrorBuilder.build(InvalidRequest.class, MessageKeys.invalid_request,
            msg);
      } else if (t instanceof ManagedObjectNotFound) {
         ManagedObjectNotFound notFoundEx = (ManagedObjectNotFound) t;
         // When the fault names its object, the message reports that reference's value and type.
         // Otherwise it falls back to the generic not_found key with the fault text.
         if (notFoundEx.getObj() != null) {
            ManagedObjectReference ref = notFoundEx.getObj();
            error = VapiErrorBuilder.build(NotFound.class, MessageKeys.managed_object_not_found,
                  ref.getValue(), ref.getType());
         } else {
            error = VapiErrorBuilder.build(NotFound.class, MessageKeys.not_found,
                  msg);
         }
      } else if (t instanceof InvalidState) {
         error = VapiErrorBuilder.build(NotAllowedInCurrentState.class, MessageKeys.invalid_state,
               msg);
      } else if (t instanceof NotImplemented) {
         // NotImplemented has no matching vAPI subtype, so it maps to the base Error class with
         // its own message key.
         error = VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, MessageKeys.not_implemented,
               msg);
      } else if (t instanceof NotSupported) {
         error = VapiErrorBuilder.build(Unsupported.class, MessageKeys.not_supported, msg);
      } else if (t instanceof SecurityError) {
         error = VapiErrorBuilder.build(Unauthorized.class, MessageKeys.unauthorized, msg);
      } else if (t instanceof StorageVmotionIncompatible || t instanceof NoCompatibleDatastore
            || t instanceof InsufficientStorageSpace
            || t instanceof InsufficientResourcesFault) {
         // Storage placement and resource shortage faults are grouped as a single allocation
         // failure.
         error = VapiErrorBuilder.build(UnableToAllocateResource.class,
               MessageKeys.unable_to_allocate_resource, msg);
      } else if (t instanceof ConcurrentAccess) {
         error = VapiErrorBuilder.build(ResourceBusy.class, MessageKeys.resource_busy, msg);
      } else if (t instanceof com.vmware.vim.binding.vim.fault.NotFound) {
         error = VapiErrorBuilder.build(NotFound.class, MessageKeys.not_found, msg);
      } else if (t instanceof com.vmware.vim.binding.vim.fault.ResourceInUse) {
         com.vmware.vim.binding.vim.fault.ResourceInUse resourceInUseEx = (com.vmware.vim.binding.vim.fault.ResourceInUse) t;
         String resourceName = resourceInUseEx.getName();
         TypeName resourceType = resourceInUseEx.getType();
         error = VapiErrorBuilder.build(ResourceInUse.class, MessageKeys.resource_in_use, resourceName, resourceType);
      } else if (t instanceof ResourceNotAvailable) {
         // Unlike the other branches, this one passes t.getLocalizedMessage() straight through
         // instead of msg, so a null text reaches the builder as null.
         error = VapiErrorBuilder.build(UnableToAllocateResource.class,
                  MessageKeys.unable_to_allocate_resource, t.getLocalizedMessage());
      } else if (t instanceof TaskInProgress) {
         // A task already running on the target is reported as ResourceBusy, the same vAPI type as
         // ConcurrentAccess, but with its own key.
         error = VapiErrorBuilder.build(ResourceBusy.class, MessageKeys.task_in_progress, msg);
      } else if (t instanceof MigrationFault) {
         error = VapiErrorBuilder.build(UnableToAllocateResource.class,
               MessageKeys.migration_fault, msg);
      } else if (t instanceof VmConfigFault) {
         error = VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.vm_config_fault, msg);
      } else if (t instanceof CustomizationFault) {
         // Customization faults split three ways. Guest or NIC mismatches count as bad input,
         // missing customization resources count as inaccessible, and other customization faults
         // become a generic Error.
         if (t instanceof NicSettingMismatch || t instanceof NoDisksToCustomize
               || t instanceof UncustomizableGuest) {
            error = VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.customization_fault,
                  msg);
         } else if (t instanceof MissingWindowsCustResources
               || t instanceof MissingLinuxCustResources) {
            error = VapiErrorBuilder.build(ResourceInaccessible.class,
                  MessageKeys.resource_not_accessible, msg);
         } else {
            error = VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, MessageKeys.error, msg);
         }
      } else if (t instanceof InvalidDatastore) {
         // Only inaccessible or non-writable datastores are treated as inaccessible. Other
         // InvalidDatastore faults become a generic Error.
         if (t instanceof InaccessibleDatastore || t instanceof DatastoreNotWritableOnHost) {
            error = VapiErrorBuilder.build(ResourceInaccessible.class,
                  MessageKeys.resource_not_accessible, msg);
         } else {
            error = VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, MessageKeys.error, msg);
         }
      } else if (t instanceof FileFault) {
         // Locked, non-writable and missing files all map to ResourceInaccessible. NoDiskSpace is
         // the one file fault treated as an allocation failure.
         if (t instanceof FileLocked || t instanceof FileNotWritable) {
            error = VapiErrorBuilder.build(ResourceInaccessible.class,
                  MessageKeys.resource_not_accessible, msg);
         } else if (t instanceof NoDiskSpace) {
            error = VapiErrorBuilder.build(UnableToAllocateResource.class,
                  MessageKeys.unable_to_allocate_resource, msg);
         } else if (t instanceof FileNotFound) {
            error = VapiErrorBuilder.build(ResourceInaccessible.class,
                  MessageKeys.resource_not_accessible, msg);
         } else {
            error = VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, MessageKeys.error, msg);
         }
      } else if (t instanceof RuntimeFault) {
         // RuntimeFault and then MethodFault catch every vim fault not matched by a more specific
         // branch above, so new specific branches must be placed before these two.
         error = VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.internal_server_error, msg);
      } else if (t instanceof MethodFault) {
         error = VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, MessageKeys.error, msg);
      } else if (t instanceof CancellationException) {
         // Java cancellation maps to Canceled with a fixed key and no message arguments, so the
         // original text is only in the debug log.
         error = VapiErrorBuilder.build(Canceled.class,
               MessageKeys.operation_canceled);
      } else if (t instanceof RejectedExecutionException) {
         // A rejected executor submission is reported as an internal server error with the
         // server_busy key.
         error =  VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.server_busy);
      } else {
         //t is not a vim exception, build an error based on the throwable itself
         error = VapiErrorBuilder.build(t, MessageKeys.unhandled_error, msg);
      }

      // Copy messages from the vim Exception to the vApi Error
      // This relies on the builder returning a mutable message list. Fault messages are appended
      // after the builder's own message, and for non-VMOMI throwables the appended list is empty.
      error.getMessages().addAll(getFaultMessages(t));
      return error;
   }

   /**
    * Extract the message list from a vim fault and convert to vAPI localizable messages
    *
    * @param throwable
    * @return List of vAPI localizable messages
    */
   private static List<LocalizableMessage> getFaultMessages(Throwable throwable) {
      // Stays null for anything other than a vim fault, and the converter then returns an empty
      // list.
      com.vmware.vim.binding.vmodl.LocalizableMessage[] faultMessage = null;
      if (throwable instanceof MethodFault) {
         MethodFault methodFault = (MethodFault) throwable;
         faultMessage = methodFault.getFaultMessage();
      } else if (throwable instanceof RuntimeFault) {
         RuntimeFault runtimeFault = (RuntimeFault) throwable;
         faultMessage = runtimeFault.getFaultMessage();
      }

      return convertVimtoVapiLocalizableMessages(faultMessage);
   }

   /**
    * Convert the vim messages to vAPI messages.
    *
    * @param vimMessages
    * @return List of vAPI localizable messages
    */
   private static List<LocalizableMessage> convertVimtoVapiLocalizableMessages(
         com.vmware.vim.binding.vmodl.LocalizableMessage[] vimMessages) {
      // A new list is always returned, empty for null input, so the caller can add it to another
      // list without checking.
      List<LocalizableMessage> msgList = new ArrayList<LocalizableMessage>();
      if (vimMessages != null) {
         for (com.vmware.vim.binding.vmodl.LocalizableMessage vimMessage : vimMessages) {
            //skip vim java stack key
            if (!BACKTRACE_KEY.equals(vimMessage.getKey())) {
               // Messages with no text are skipped. Arguments of vim messages are not carried
               // over, and each vAPI message gets an empty argument list.
               if (vimMessage.getMessage() != null) {
                  LocalizableMessage vapiMessage = new LocalizableMessage(
                        vimMessage.getKey(), vimMessage.getMessage(), Collections.emptyList());
                  msgList.add(vapiMessage);
               }
            }
         }
      }
      return msgList;
   }

   /**
    * Checks if the given throwable is an instance of CannotAccessXXX vim exception
    *
    * @param t throwable to check
    * @return true if the param is an instance of CannotAccessXXX vim exception, otherwise false
    */
   private static boolean isCannotAccessEntityException(Throwable t) {
      // Six vim CannotAccess fault types are grouped here. convertToVApiError sends all of them to
      // ResourceInaccessible, along with the host connectivity faults.
      if (t instanceof CannotAccessFile || t instanceof CannotAccessLocalSource
            || t instanceof CannotAccessNetwork || t instanceof CannotAccessVmComponent
            || t instanceof CannotAccessVmDevice || t instanceof CannotAccessVmDisk) {
         return true;
      }

      return false;
   }

}
