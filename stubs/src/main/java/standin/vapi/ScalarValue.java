// Stand-in infrastructure: a scalar vAPI data value as the stand-ins marshal it: a String, Boolean,
// Long, Double, or a secret kept as characters and never printed.
package standin.vapi;

import com.vmware.vapi.data.DataValue;

final class ScalarValue extends DataValue {
   final Object value;

   ScalarValue(Object value) {
      this.value = value instanceof char[] ? ((char[]) value).clone() : value;
   }

   @Override
   public String toString() {
      return value instanceof char[] ? "<secret>" : String.valueOf(value);
   }
}
