/*
 * Serves HTTP requests that ask a pull provider component for the current content of one resource,
 * and answers with that content as XML. handleRequest puts the servlet into async mode and hands
 * the work to one thread pool, carrying the caller's activation and operation ids along.
 * processAsyncRequest finds the component's settings and gets a Future from getObjectContent,
 * which runs the provider callback on a second pool. It waits on that Future, serializes the
 * structure and writes the response. Lookups are shared through the cache, keyed by the raw query
 * string, and init must run before any request because both pools are created there.
 */
package com.vmware.vcde.pullprovider;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.is.DocumentConfig;
import com.vmware.vapi.is.MoRefAttributeGenerator;
import com.vmware.vapi.is.Serializer;
import com.vmware.vapi.is.SerializerFactory;
import com.vmware.vapi.is.XmlOutputHandler;
import com.vmware.vcde.ispublishing.ObjectContent;
import com.vmware.vcde.ispublishing.PublishingCallback;
import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.VmodlEntityRef;
import com.vmware.vcde.ispublishing.VsphereIsLibConfig;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vcde.ispublishing.provider.impl.CmBasedComponentConfig;
import com.vmware.vcde.ispublishing.utils.XmlUtils;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ehcache.Cache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.web.HttpRequestHandler;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class N2rHttpRequestHandler implements HttpRequestHandler {
   private static final Logger log = LoggerHelper.getLogger(N2rHttpRequestHandler.class.getName());

   /**
    * Bound on processAsyncRequest's wait for the provider's Future; when it expires, the
    * TimeoutException is caught as a plain Exception and the response is 500.
    */
   private static final long TIMEOUT_SECONDS = 300;

   /**
    * Each of the two pools gets 8 threads and a 1024-slot queue; with 8 busy and 1024 queued,
    * further work is rejected and the request ends with 500.
    */
   private static final int THREAD_POOL_SIZE = 8;
   private static final int THREAD_POOL_QUEUE_SIZE = 1024;
   /**
    * Because createExecutor calls allowCoreThreadTimeOut, even core threads end after this idle
    * time, so a quiet pool shrinks to zero threads.
    */
   private static final long THREAD_KEEPALIVE_SECONDS = 600;

   /**
    * Applied per pool in shutdownExecutor, so destroy can block for about 4 seconds in total.
    */
   private final long SHUTDOWN_TIMEOUT_MSECS = 2000;

   /**
    * Injected after construction; createExecutor (during init) and getObjectContent read it, so
    * neither may run from the constructor.
    */
   @Autowired
   private VsphereIsLibConfig vsphereIsLibConfig;

   private final PublishingFramework publishingFramework;
   private final SerializerFactory serializerFactory;
   private final AtomHttpRequestHandler atomHttpReqHandler;

   private ThreadPoolExecutor asyncServletExecutor;
   private ThreadPoolExecutor componentExecutor;
   /**
    * Maps a query string to a Future<ObjectContent>; values are typed Object, so getObjectContent
    * casts them back.
    */
   private Cache<Object, Object> cache;

   public N2rHttpRequestHandler(
           PublishingFramework publishingFramework,
           SerializerFactory serializerFactory,
           AtomHttpRequestHandler atomHttpReqHandler,
           Cache<Object, Object> cache) {
      // The three collaborators are required and fail fast here; cache is stored as given.
      if (publishingFramework == null) {
         throw new NullPointerException("'publishingFramework' cannot be null");
      }

      if (serializerFactory == null) {
         throw new NullPointerException("'serializerFactory' cannot be null");
      }

      if (atomHttpReqHandler == null) {
         throw new NullPointerException("'atomHttpReqHandler' cannot be null");
      }

      this.publishingFramework = publishingFramework;
      this.serializerFactory = serializerFactory;
      this.atomHttpReqHandler = atomHttpReqHandler;
      this.cache = cache;
   }

   @PostConstruct
   public void init() {
      asyncServletExecutor = createExecutor("n2r-");
      componentExecutor = createExecutor("n2r-worker-");
   }

   private ThreadPoolExecutor createExecutor(String prefix) {
      // For a CM-based config the service name is inserted into the prefix, e.g. "n2r-" becomes
      // "n2r-" + service + "-", and the thread factory appends a counter.
      if (vsphereIsLibConfig.getComponentConfig() instanceof CmBasedComponentConfig) {
         prefix += ((CmBasedComponentConfig)vsphereIsLibConfig.getComponentConfig()).getService() + "-";
      }

      CustomizableThreadFactory factory = new CustomizableThreadFactory(prefix);
      // Daemon threads keep neither pool from holding the JVM open at exit.
      factory.setDaemon(true);

      // Core and maximum sizes are equal, so the pool never grows past 8 threads; extra work waits
      // in the bounded queue or is rejected.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(
              THREAD_POOL_SIZE,
              THREAD_POOL_SIZE,
              THREAD_KEEPALIVE_SECONDS,
              TimeUnit.SECONDS,
              new LinkedBlockingQueue<Runnable>(THREAD_POOL_QUEUE_SIZE),
              factory);

      executor.allowCoreThreadTimeOut(true);
      return executor;
   }

   @PreDestroy
   public void destroy() {
      shutdownExecutor(asyncServletExecutor);
      shutdownExecutor(componentExecutor);
   }

   private void shutdownExecutor(ThreadPoolExecutor executor) {
      if (executor != null) {
         // shutdownNow interrupts running tasks and drops queued ones; awaitTermination only
         // bounds the wait, and its result is ignored.
         executor.shutdownNow();
         try {
            executor.awaitTermination(SHUTDOWN_TIMEOUT_MSECS, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            // It is ok. We are shutting down anyway
            Thread.currentThread().interrupt();
         }
      }
   }

   @Override
   public void handleRequest(final HttpServletRequest request, final HttpServletResponse response)
           throws ServletException, IOException {
      // Async mode frees the container thread. A timeout of 0 turns off the container's async
      // timeout, so the only limit is the Future wait. complete() is called in
      // processAsyncRequest's finally.
      final AsyncContext asyncContext = request.startAsync(request, response);
      asyncContext.setTimeout(0);

      // Read on the container thread, where they are set, and captured as finals because the pool
      // thread has its own values.
      final String activationId = Activation.getActivationId();
      final String operationId = Activation.getOperationId();

      try {
         asyncServletExecutor.execute(new Runnable() {
            @Override
            public void run() {
               // The pool thread's previous ids are saved and restored so a reused thread does not
               // carry this request's ids into its next task.
               String oldActivationId = Activation.getActivationId();
               String oldOperationId = Activation.getOperationId();
               try {
                  Activation.set(activationId, operationId);
                  processAsyncRequest(asyncContext);
               } finally {
                  Activation.set(oldActivationId, oldOperationId);
               }
            }
         });
      } catch (RejectedExecutionException e) {
         // Reached when the queue is full; no task will run, so the async context has to be
         // completed here.
         response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         asyncContext.complete();
      }
   }

   private void processAsyncRequest(AsyncContext asyncContext) {
      HttpServletRequest request = (HttpServletRequest) asyncContext.getRequest();
      HttpServletResponse response = (HttpServletResponse)asyncContext.getResponse();

      String componentId = request.getParameter("componentId");
      String bindingClassName = request.getParameter("bindingClass");
      String resourceId = request.getParameter("resourceId");
      String generationStr = request.getParameter("generation");
      String opaqueStr = request.getParameter("opaque");

      if (log.isTraceEnabled()) {
         log.trace("[BEGIN] getN2r: InventoryService={0}, componentId={1}, bindingClass={2}, resourceId={3} generation={4} opaque={5}",
                 request.getRemoteAddr(),
                 componentId,
                 bindingClassName,
                 resourceId,
                 generationStr,
                 opaqueStr);
      } else if (log.isDebugEnabled()) {
         log.debug("N2r request: {0}", request.getQueryString());
      }

      try {
         // Look up provider for the componentId
         PullProviderComponentSettings componentSettings = publishingFramework.getPullProviderComponentSettings(componentId);
         // An unknown componentId gives 404 and an early return; the finally block still completes
         // the async context.
         if (componentSettings == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            log.error("InventoryService={0} requested an invalid componentId={1}", request.getRemoteAddr(), componentId);
            if (log.isTraceEnabled()) {
               log.trace("[END] getN2r: status=ERROR, InventoryService={0}, componentId={1}, bindingClass={2}, resourceId={3}, httpStatus={4} PROVIDER_NOT_FOUND",
                       request.getRemoteAddr(),
                       componentId,
                       bindingClassName,
                       resourceId,
                       response.getStatus());
            }
            return;
         }

         // The raw query string is the cache key, so the same parameters in a different order make
         // a separate entry. The wait below applies whether the Future is new or shared.
         Future<ObjectContent> future = getObjectContent(request.getQueryString(), componentSettings, bindingClassName, resourceId, generationStr, opaqueStr);

         // Look up latest VMODL2 structure for bindingClass/resourceId from the
         // provider
         ObjectContent objectContent = future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
         if (log.isTraceEnabled()) {
            log.trace("Retrieved the following VMODL2 structure from componentId={0}: \"{1}\"",
                    componentId, objectContent);
         }
         // No content is a normal 404. A serialization failure first records the resource with
         // atomHttpReqHandler, then is rethrown so the outer catch answers 500.
         if (objectContent != null) {
            String xml;
            try {
               xml = serializeVmodlStructure(objectContent);
            } catch (Exception e) {
               atomHttpReqHandler.addErrVmodlEntity(resourceId, componentSettings.getBindingClassFromString(bindingClassName));
               throw e;
            }
            response.setContentType("text/xml; charset=utf-8");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().println(xml);
            if (log.isTraceEnabled()) {
               log.trace("[END] getN2r: status=SC_OK, InventoryService={0}, componentId={1}, bindingClass={2}, resourceId={3}: httpStatus={4} HAS_OBJECT_CONTENT\n{5}",
                       request.getRemoteAddr(),
                       componentId,
                       bindingClassName,
                       resourceId,
                       response.getStatus(), XmlUtils.prettyFormat(xml));
            }
         } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            if (log.isTraceEnabled()) {
               log.trace("[END] getN2r: status=SUCCESS, InventoryService={0}, componentId={1}, bindingClass={2}, resourceId={3}, httpStatus={4}: NO_OBJECT_CONTENT",
                       request.getRemoteAddr(),
                       componentId,
                       bindingClassName,
                       resourceId,
                       response.getStatus());
            }
         }

         // Trace mode has already logged an [END] line, so this single debug line is written only
         // when trace is off.
         if (!log.isTraceEnabled() && log.isDebugEnabled()) {
            log.debug("N2r request {0}: {1}", response.getStatus(), request.getQueryString());
         }
      } catch (Exception e) {
         Throwable tr;
         // An ExecutionException is unwrapped so the log shows the provider's own failure;
         // timeouts, interrupts and I/O errors are logged as they are.
         if (e instanceof ExecutionException) {
            tr = e.getCause();
         } else {
            tr = e;
         }
         log.error(tr, "Error while getting object content: InventoryService={0}, componentId={1}, bindingClass={2}, resourceId={3}",
                 request.getRemoteAddr(), componentId, bindingClassName, resourceId);
         response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         if (log.isTraceEnabled()) {
            log.trace("[END] getN2r: status=ERROR, InventoryService={0}, componentId={1}, bindingClass={2}, resourceId={3}, httpStatus={4}",
                    request.getRemoteAddr(), componentId, bindingClassName, resourceId, response.getStatus());
         }
      } finally {
         // Runs on every path, including the 404 return and errors, so each request started in
         // handleRequest is completed exactly once here.
         asyncContext.complete();
      }
   }

   private String serializeVmodlStructure(ObjectContent objectContent) throws Exception {
      Serializer serializer = serializerFactory.createSerializer(new MoRefAttributeGenerator());

      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      XmlOutputHandler output = serializerFactory.createXmlOutputHandler(byteOutputStream);

      Structure vmodlObject = objectContent.getStructure();

      if (vmodlObject == null) {
         throw new IllegalArgumentException("VMODL2 structure is null");
      }

      // With no version specified the serializer gets a null config; otherwise a document config
      // is built for that version.
      DocumentConfig spec = null;
      if (objectContent.isVersionSpecified()) {
         spec = serializerFactory.createDocumentConfig(objectContent.getVersion(), null);
      }
      serializer.serialize(vmodlObject, output, spec);
      // Decoded as UTF-8 to match the charset set in the response content type.
      String outputXml = byteOutputStream.toString("UTF-8");
      // Matching uses only the simple class name, so a class named ItemModel or OvfTemplate in any
      // package gets the XML rewrite.
      if (vmodlObject.getClass().getSimpleName().equals("ItemModel")) {
         return fixLibraryItemModel(outputXml);
      } else if (vmodlObject.getClass().getSimpleName().equals("OvfTemplate")) {
         return fixOvfTemplateModel(outputXml);
      }
      return outputXml;
   }

   public Future<ObjectContent> getObjectContent(String query,
                                                 final PullProviderComponentSettings componentSettings,
                                                 String bindingClassName,
                                                 String resourceId,
                                                 String generationStr,
                                                 String opaqueStr)
           throws InterruptedException {

      // generation stays null when the parameter is missing, empty or unparseable; "abc" only logs
      // a warning, and opaque data is then not fetched.
      Long generation = null;
      if ((generationStr != null) && !generationStr.isEmpty()) {
         try {
            generation = Long.parseLong(generationStr);
         } catch (NumberFormatException e) {
            log.warn("Failed to parse generation '{0}'", generationStr);
         }
      }

      // true only for "true" in any letter case; null or any other text gives false, which is
      // safely unboxed below.
      final Boolean opaque = Boolean.valueOf(opaqueStr);

      Class<? extends Structure> bindingClass = componentSettings.getBindingClassFromString(bindingClassName);
      final VmodlEntityRef vmodlEntityRef = new VmodlEntityRef(resourceId, bindingClass);

      final byte[] opaqueData;
      // Opaque data is fetched only when opaque is true and generation parsed; it is loaded before
      // the cache check, even if a cached Future is then reused.
      if (opaque && (generation != null)) {
         opaqueData = vsphereIsLibConfig.getDirtyMarkerDao().getOpaqueData(generation);
      } else {
         opaqueData = null;
      }

      final PublishingCallback publishingCallback = componentSettings.getPublishingCallback();
      Future<ObjectContent> future = null;
      // Locking the handler makes the lookup and insert atomic, so concurrent identical queries
      // share one submission instead of each calling the provider.
      synchronized (this) {
         Object result = cache.get(query);
         if (result != null) {
            future = (Future<ObjectContent>)result;
            // A pending Future is always shared, and a finished one is reused if it succeeded,
            // even with null content. A failed one is dropped and resubmitted, so errors are not
            // served from the cache.
            if (future.isDone()) {
               try {
                  future.get();
               } catch (ExecutionException e) {
                  log.debug("Error in retrieving for {0}: {1}", query, e.getCause());
                  future = null;
               }
            }
         }
         if (future == null) {
            // A rejected submit throws out of the synchronized block, which releases the lock, and
            // processAsyncRequest answers 500.
            future = componentExecutor.submit(new Callable<ObjectContent>() {
               @Override
               public ObjectContent call() throws Exception {
                  return publishingCallback.getObjectContent(vmodlEntityRef, opaqueData);
               }
            });
            cache.put(query, future);
         }
      }

      return future;
   }

   /**
    * Deep-copies the first libraryId element and appends ":com.vmware.content.library_model" to
    * its xlink:href, so "abc" becomes "abc:com.vmware.content.library_model". It then adds the
    * copy as the root's last child named libraryIdParent. Input whose root is not itemModel is
    * returned unchanged.
    */
   public static String fixLibraryItemModel(String xml) throws Exception {

      Document document = XmlUtils.stringToDocument(xml);
      if ("itemModel".equals(document.getDocumentElement().getNodeName())) {
         Element libraryIdParent = (Element)document.getDocumentElement()
                 .getElementsByTagName("libraryId")
                 .item(0)
                 .cloneNode(true);

         // The attribute is looked up by its qualified name, so it must appear with exactly the
         // xlink prefix.
         Attr xlinkHref = libraryIdParent.getAttributeNode("xlink:href");
         xlinkHref.setValue(xlinkHref.getNodeValue() + ":com.vmware.content.library_model");

         document.getDocumentElement().appendChild(libraryIdParent);
         // The copy is renamed after it is appended, keeping its namespace URI and changing only
         // its qualified name.
         document.renameNode(libraryIdParent, libraryIdParent.getNamespaceURI(), "libraryIdParent");

         log.trace("Created attribute libraryIdParent in ItemModel with value {0}", xlinkHref.getValue());

         return XmlUtils.nodeToString(document);
      }
      return xml;
   }

   /**
    * Unlike fixLibraryItemModel, this edits the first existing libraryIdParent element in place,
    * appending the same suffix to its xlink:href rather than adding a new element.
    */
   public static String fixOvfTemplateModel(String xml) throws Exception {

      Document document = XmlUtils.stringToDocument(xml);
      if ("ovfTemplate".equals(document.getDocumentElement().getNodeName())) {
         Element libraryIdParent = (Element)document.getDocumentElement()
                 .getElementsByTagName("libraryIdParent")
                 .item(0);

         Attr xlinkHref = libraryIdParent.getAttributeNode("xlink:href");
         xlinkHref.setValue(xlinkHref.getNodeValue() + ":com.vmware.content.library_model");

         log.trace("Updated attribute libraryIdParent in OvfTemplate with value {0}", xlinkHref.getValue());

         return XmlUtils.nodeToString(document);
      }
      return xml;
   }
}
