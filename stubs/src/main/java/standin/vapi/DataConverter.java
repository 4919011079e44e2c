// Stand-in infrastructure: marshals Java binding objects to vAPI data values and back, so that
// a client stub and a server stand-in share data, not objects.
package standin.vapi;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Java to data values: null is an unset optional; String, URI, enums and dates are strings
 * (dates as ISO instants); integral numbers are integers; char[] is a secret; collections are
 * lists; vAPI errors are error values named like com.vmware.vapi.std.errors.not_found; any other
 * object is a structure of its bean properties (those with a getter and a setter).
 */
public final class DataConverter {
   static final String ERRORS_PACKAGE = "com.vmware.vapi.std.errors";

   private DataConverter() {
   }

   public static DataValue toValue(Object value, Type type) {
      Class<?> raw = raw(type);
      if (raw == void.class || raw == Void.class) {
         return VoidValue.INSTANCE;
      }
      if (value == null) {
         return OptionalValue.UNSET;
      }
      if (raw == Object.class) {
         raw = value.getClass();
         type = raw;
      }
      if (value instanceof String || value instanceof URI || value instanceof Enum) {
         return new ScalarValue(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
      }
      if (value instanceof Boolean) {
         return new ScalarValue(value);
      }
      if (value instanceof Double || value instanceof Float) {
         return new ScalarValue(((Number) value).doubleValue());
      }
      if (value instanceof Number) {
         return new ScalarValue(((Number) value).longValue());
      }
      if (value instanceof char[]) {
         return new ScalarValue(value);
      }
      if (value instanceof Calendar) {
         return new ScalarValue(((Calendar) value).toInstant().toString());
      }
      if (value instanceof Date) {
         return new ScalarValue(((Date) value).toInstant().toString());
      }
      if (value instanceof Collection) {
         ListValue list = new ListValue();
         Type element = typeArgument(type, 0);
         for (Object item : (Collection<?>) value) {
            list.add(toValue(item, element));
         }
         return list;
      }
      if (value instanceof com.vmware.vapi.std.errors.Error) {
         return toErrorValue((com.vmware.vapi.std.errors.Error) value);
      }
      if (value instanceof LocalizableMessage) {
         LocalizableMessage message = (LocalizableMessage) value;
         StructValue struct = new StructValue("com.vmware.vapi.std.localizable_message");
         struct.setField("id", toValue(message.getId(), String.class));
         struct.setField("default_message", toValue(message.getDefaultMessage(), String.class));
         ListValue args = new ListValue();
         for (String arg : message.getArgs() == null ? List.<String>of() : message.getArgs()) {
            args.add(toValue(arg, String.class));
         }
         struct.setField("args", args);
         return struct;
      }
      // The structure is named after the Java class of the value, whereas vAPI gives structures
      // their canonical dotted snake-case names, as the localizable message above shows with
      // "com.vmware.vapi.std.localizable_message". The other side can therefore only read it back
      // when it loads the same class (see load), and a real vAPI peer would not recognise the
      // name.
      StructValue struct = new StructValue(value.getClass().getName());
      // Fields are named by the Java bean property, for example "resourceId", where vAPI uses
      // snake-case field names such as "resource_id". Only properties that have both a getter and
      // a setter are carried across.
      for (PropertyDescriptor property : properties(value.getClass())) {
         try {
            struct.setField(property.getName(), toValue(property.getReadMethod().invoke(value),
                  property.getReadMethod().getGenericReturnType()));
         } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + property.getName() + " of " + value, e);
         }
      }
      return struct;
   }

   public static Object fromValue(DataValue value, Type type) {
      Class<?> raw = raw(type);
      if (value instanceof OptionalValue) {
         value = ((OptionalValue) value).getValue();
      }
      if (value == null || value instanceof VoidValue) {
         if (raw.isPrimitive() && raw != void.class) {
            throw new IllegalArgumentException("No value for a " + raw);
         }
         return null;
      }
      if (value instanceof ErrorValue) {
         return fromErrorValue((ErrorValue) value);
      }
      if (value instanceof ScalarValue) {
         Object scalar = ((ScalarValue) value).value;
         if (scalar instanceof char[]) {
            return raw == String.class ? new String((char[]) scalar) : ((char[]) scalar).clone();
         }
         if (scalar instanceof Long) {
            long number = (Long) scalar;
            if (raw == int.class || raw == Integer.class) {
               return Math.toIntExact(number);
            }
            return raw == String.class ? Long.toString(number) : (Object) number;
         }
         if (scalar instanceof Double) {
            double number = (Double) scalar;
            return raw == float.class || raw == Float.class ? (Object) (float) number : (Object) number;
         }
         return scalar instanceof String ? fromString((String) scalar, raw) : scalar;
      }
      if (value instanceof ListValue) {
         Collection<Object> result = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>()
               : new ArrayList<>();
         Type element = typeArgument(type, 0);
         for (DataValue item : ((ListValue) value).getList()) {
            result.add(fromValue(item, element));
         }
         return result;
      }
      StructValue struct = (StructValue) value;
      if (raw == LocalizableMessage.class) {
         List<String> args = new ArrayList<>();
         for (DataValue arg : ((ListValue) struct.getField("args")).getList()) {
            args.add((String) fromValue(arg, String.class));
         }
         return new LocalizableMessage((String) fromValue(struct.getField("id"), String.class),
               (String) fromValue(struct.getField("default_message"), String.class), args);
      }
      if (raw == Object.class) {
         raw = load(struct.getName());
      }
      try {
         Object bean = raw.getDeclaredConstructor().newInstance();
         for (PropertyDescriptor property : properties(raw)) {
            if (struct.hasField(property.getName())) {
               property.getWriteMethod().invoke(bean, fromValue(struct.getField(property.getName()),
                     property.getReadMethod().getGenericReturnType()));
            }
         }
         return bean;
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot make a " + raw.getName() + " of " + struct, e);
      }
   }

   public static ErrorValue toErrorValue(com.vmware.vapi.std.errors.Error error) {
      ErrorValue value = new ErrorValue(errorName(error.getClass()));
      ListValue messages = new ListValue();
      if (error.getMessages() != null) {
         for (LocalizableMessage message : error.getMessages()) {
            messages.add(toValue(message, LocalizableMessage.class));
         }
      }
      // Only the messages field is carried across. The other fields of vAPI standard errors, such
      // as data, are not set here, and fromErrorValue does not read them.
      value.setField("messages", messages);
      return value;
   }

   /** The error of the error value's vAPI name; an unknown name gives the base Error. */
   public static com.vmware.vapi.std.errors.Error fromErrorValue(ErrorValue value) {
      com.vmware.vapi.std.errors.Error error;
      try {
         error = errorClass(value.getName()).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         error = new com.vmware.vapi.std.errors.Error();
      }
      List<LocalizableMessage> messages = new ArrayList<>();
      if (value.getField("messages") instanceof ListValue) {
         for (DataValue message : ((ListValue) value.getField("messages")).getList()) {
            messages.add((LocalizableMessage) fromValue(message, LocalizableMessage.class));
         }
      }
      error.setMessages(messages);
      return error;
   }

   /** com.vmware.vapi.std.errors.NotFound gives com.vmware.vapi.std.errors.not_found. */
   public static String errorName(Class<?> errorClass) {
      return ERRORS_PACKAGE + "." + snake(errorClass.getSimpleName());
   }

   static Class<? extends com.vmware.vapi.std.errors.Error> errorClass(String name) {
      if (name != null && name.startsWith(ERRORS_PACKAGE + ".")) {
         StringBuilder camel = new StringBuilder();
         for (String part : name.substring(ERRORS_PACKAGE.length() + 1).split("_")) {
            if (!part.isEmpty()) {
               camel.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
         }
         try {
            Class<?> found = Class.forName(ERRORS_PACKAGE + "." + camel);
            if (com.vmware.vapi.std.errors.Error.class.isAssignableFrom(found)) {
               return found.asSubclass(com.vmware.vapi.std.errors.Error.class);
            }
         } catch (ClassNotFoundException e) {
            // an error this side does not know: the base class
         }
      }
      return com.vmware.vapi.std.errors.Error.class;
   }

   /** "hasPrivileges" gives "has_privileges", "SessionManager" gives "session_manager". */
   public static String snake(String camel) {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < camel.length(); i++) {
         char c = camel.charAt(i);
         if (Character.isUpperCase(c)) {
            if (i > 0) {
               result.append('_');
            }
            result.append(Character.toLowerCase(c));
         } else {
            result.append(c);
         }
      }
      return result.toString();
   }

   private static Object fromString(String text, Class<?> raw) {
      if (raw.isEnum()) {
         for (Object constant : raw.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(text)) {
               return constant;
            }
         }
         throw new IllegalArgumentException("No " + raw.getSimpleName() + " named " + text);
      }
      if (raw == URI.class) {
         return URI.create(text);
      }
      if (Calendar.class.isAssignableFrom(raw)) {
         GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
         calendar.setTimeInMillis(Instant.parse(text).toEpochMilli());
         return calendar;
      }
      if (raw == Date.class) {
         return Date.from(Instant.parse(text));
      }
      if (raw == char[].class) {
         return text.toCharArray();
      }
      return text;
   }

   private static List<PropertyDescriptor> properties(Class<?> beanClass) {
      try {
         List<PropertyDescriptor> result = new ArrayList<>();
         for (PropertyDescriptor property : Introspector.getBeanInfo(beanClass, Object.class)
               .getPropertyDescriptors()) {
            if (property.getReadMethod() != null && property.getWriteMethod() != null) {
               result.add(property);
            }
         }
         return result;
      } catch (IntrospectionException e) {
         throw new IllegalArgumentException(beanClass.getName(), e);
      }
   }

   private static Class<?> load(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new IllegalArgumentException("Unknown structure " + name, e);
      }
   }

   static Class<?> raw(Type type) {
      if (type instanceof Class) {
         return (Class<?>) type;
      }
      if (type instanceof ParameterizedType) {
         return (Class<?>) ((ParameterizedType) type).getRawType();
      }
      if (type instanceof WildcardType) {
         return raw(((WildcardType) type).getUpperBounds()[0]);
      }
      return Object.class;
   }

   static Type typeArgument(Type type, int index) {
      if (type instanceof ParameterizedType) {
         return ((ParameterizedType) type).getActualTypeArguments()[index];
      }
      return Object.class;
   }
}
