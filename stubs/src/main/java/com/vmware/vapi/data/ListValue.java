// Stand-in: vAPI data model of the management platform (no registry serves it).
package com.vmware.vapi.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of values. */
public final class ListValue extends DataValue {
   private final List<DataValue> list = new ArrayList<>();

   public void add(DataValue value) {
      list.add(value);
   }

   public List<DataValue> getList() {
      return Collections.unmodifiableList(list);
   }

   @Override
   public String toString() {
      return list.toString();
   }
}
