/*
 * Keeps items in a concurrent map keyed by id and answers the publishing framework's callbacks
 * from it: it lists references page by page, returns an item's content and reports which
 * references still exist. start must run once after construction. After that, put and remove tell
 * the change manager about every change, so what was reported stays in step with the map.
 */
package com.vmware.vcde.example.demo;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.ispublishing.AbstractPublishingCallback;
import com.vmware.vcde.ispublishing.ChangeManager;
import com.vmware.vcde.ispublishing.ChangeManager.DirtyMarker;
import com.vmware.vcde.ispublishing.ChangedObjects;
import com.vmware.vcde.ispublishing.ObjectContent;
import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.VmodlEntityRef;
import com.vmware.vcde.ispublishing.impl.ChangedObjectsImpl;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The example's demo pull-provider component: items held in memory, published to the inventory
 * service through the pull provider. At start (the bean's init method, so before the context
 * refresh ends) it registers the component with the publishing framework, its items needing the
 * default authorization, and marks its seed items created; later changes are marked as they
 * happen.
 */
public class DemoItems extends AbstractPublishingCallback {

   private static final Collection<Class<? extends Structure>> BINDING_CLASSES =
         Collections.singletonList(DemoItem.class);
   /**
    * Resource ids may arrive bare or as urn:vapi:RESOURCE_TYPE:ID, and find strips this prefix.
    */
   private static final String URN_PREFIX = "urn:vapi:" + DemoItem.RESOURCE_TYPE + ":";

   private final PublishingFramework publishingFramework;
   private final ChangeManager changeManager;
   private final String componentId;
   /**
    * The map is concurrent, so callbacks can read it while put and remove change it, without
    * locking.
    */
   private final Map<String, DemoItem> items = new ConcurrentHashMap<>();

   public DemoItems(PublishingFramework publishingFramework, ChangeManager changeManager,
         String componentId, List<DemoItem> seed) {
      this.publishingFramework = publishingFramework;
      this.changeManager = changeManager;
      this.componentId = componentId;
      // If seed ids repeat, the later item replaces the earlier one.
      for (DemoItem item : seed) {
         items.put(item.getId(), item);
      }
   }

   public void start() {
      // The component is registered before any created marks, so the marks refer to a known
      // component.
      publishingFramework.registerPullProviderComponent(new PullProviderComponentSettings(
            publishingFramework.getProductName(), componentId, BINDING_CLASSES, BINDING_CLASSES, this));
      List<DirtyMarker<DemoItem>> markers = new ArrayList<>();
      for (String id : items.keySet()) {
         markers.add(new DirtyMarker<>(DemoItem.class, componentId, id, null));
      }
      // All seed ids are marked in one batch call; an empty seed marks nothing.
      changeManager.markAsCreated(markers);
   }

   public String getComponentId() {
      return componentId;
   }

   /** Adds or replaces an item and marks it created or modified. */
   public void put(DemoItem item) {
      // Map.put returns the previous value, so null means a new id, which is marked created, and
      // anything else means a replacement, which is marked modified.
      if (items.put(item.getId(), item) == null) {
         changeManager.markAsCreated(DemoItem.class, componentId, item.getId());
      } else {
         changeManager.markAsModified(DemoItem.class, componentId, item.getId());
      }
   }

   /** Removes an item and marks it deleted. */
   public void remove(String id) {
      // Unknown ids are ignored, so removing the same id twice marks it deleted only once.
      if (items.remove(id) != null) {
         changeManager.markAsDeleted(DemoItem.class, componentId, id);
      }
   }

   private DemoItem find(VmodlEntityRef ref) {
      String id = ref.getResourceId();
      // Refs of another binding class never match. For example, the resource ids
      // urn:vapi:com.vmware.vcde.example.DemoItem:7 and plain 7 both find item 7.
      return ref.getBindingClass() != DemoItem.class ? null
            : items.get(id.startsWith(URN_PREFIX) ? id.substring(URN_PREFIX.length()) : id);
   }

   @Override
   protected ObjectRefPaginator getObjectRefPaginator(Class<? extends Structure> bindingClass, int pageSize) {
      // The ids are copied once when the paginator is made, so later puts and removes do not
      // change the pages being walked.
      List<VmodlEntityRef> refs = new ArrayList<>();
      if (bindingClass == DemoItem.class) {
         for (String id : items.keySet()) {
            refs.add(new VmodlEntityRef(id, DemoItem.class));
         }
      }
      return new ObjectRefPaginator() {
         private int next;

         @Override
         protected boolean onHasNextPage() {
            return next < refs.size();
         }

         @Override
         protected Collection<VmodlEntityRef> onGetNextPage() {
            // For example, five refs with pageSize 2 give pages of 2, 2 and 1, after which
            // onHasNextPage returns false.
            List<VmodlEntityRef> page = refs.subList(next, Math.min(next + pageSize, refs.size()));
            next += page.size();
            // The page is copied because subList is only a view of refs.
            return new ArrayList<>(page);
         }
      };
   }

   @Override
   protected ObjectContent onGetObjectContent(VmodlEntityRef vmodlEntityRef, byte[] opaqueData) {
      DemoItem item = find(vmodlEntityRef);
      // The result is null when the item is gone or the ref is of another class.
      return item == null ? null : new ObjectContent(item);
   }

   @Override
   protected ChangedObjects onGetObjectStatus(Map<VmodlEntityRef, byte[]> vmodlEntityRefMap) {
      ChangedObjectsImpl changed = new ChangedObjectsImpl();
      // Every ref asked about is reported: present ones as created or modified, and missing ones
      // as deleted.
      for (VmodlEntityRef ref : vmodlEntityRefMap.keySet()) {
         (find(ref) != null ? changed.getCreatedAndModifiedVmodlEntityRefs()
               : changed.getDeletedVmodlEntityRefs()).add(ref);
      }
      return changed;
   }
}
