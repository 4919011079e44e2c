/*
 * Answers HTTP polls for an Atom change feed, using the generation in the client's request header
 * to choose among four replies: a 304 empty feed, an incremental feed of dirty markers after that
 * generation, a 400 that prompts a full sync, or a full sync feed. Feeds are built on the executor
 * through futures kept in a shared map keyed by generation, with null for full sync, so repeated
 * polls join one task. A large full sync result is split into batches stored as finished futures,
 * each picked up by the client's next poll. Before a feed is sent, content for its non-delete
 * entries is fetched and awaited.
 */
package com.vmware.vcde.pullprovider;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vcde.concurrent.impl.ExecutorFactory;
import com.vmware.vcde.ispublishing.ObjectContent;
import com.vmware.vcde.ispublishing.ObjectRefResultSet;
import com.vmware.vcde.ispublishing.ProviderGenerationNumber;
import com.vmware.vcde.ispublishing.PublishingCallback;
import com.vmware.vcde.ispublishing.PublishingFramework;
import com.vmware.vcde.ispublishing.QsId;
import com.vmware.vcde.ispublishing.VmodlEntityRef;
import com.vmware.vcde.ispublishing.VsphereIsLibConfig;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerMonitor;
import com.vmware.vcde.ispublishing.provider.PullProviderComponentSettings;
import com.vmware.vcde.ispublishing.provider.impl.CmBasedComponentConfig;
import com.vmware.vcde.ispublishing.utils.XmlUtils;
import com.vmware.vcde.pullprovider.feed.AtomFeed;
import com.vmware.vcde.pullprovider.feed.AtomFeedEntry;
import com.vmware.vcde.pullprovider.feed.AtomFeedFactory;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticTimer;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.web.HttpRequestHandler;

/**
 * Atom HTTP request handler.
 *
 */
public class AtomHttpRequestHandler
        implements HttpRequestHandler, ProviderGenerationNumber {
    private static final Logger log =
            LoggerHelper.getLogger(AtomHttpRequestHandler.class.getName());
    /**
     * Source of the rate-sample timers that wrap each incremental and full sync task; the two
     * names below label those samples.
     */
    private final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.IS_PUBLISHING);
    private static final String DIAG_INCREMENTAL_SYNC = "incrementalSync";
    private static final String DIAG_FULL_SYNC = "fullSync";

    /**
     * the set of all vmodl entity that are not good.
     */
    private final Set<String> errorEntrySet = new CopyOnWriteArraySet<>();

    /**
     * Supplies the pull provider id checked against each request, the list of component ids, and
     * each component's settings and publishing callback.
     */
    private final PublishingFramework publishingFramework;
    /**
     * Taken from the config in the constructor; answers generation validity, the min and max
     * generation, and paged dirty marker reads.
     */
    private final DirtyMarkerDao dirtyMarkerDao;
    private final AtomFeedFactory atomFeedFactory;
    /**
     * Positive by the constructor check. It caps the markers read for one incremental feed, sets
     * the page size asked of each callback, and sets the usual size of each full sync batch.
     */
    private final int batchSize;
    /**
     * Page size for reading the whole dirty marker table during a full sync; it is independent of
     * batchSize.
     */
    private final int fullSyncBatchSize = 5000;

    /**
     * Null until the first request that produces a feed. It holds the generation the client last
     * asked for, or null again after a 400 reply.
     */
    private Long currentGenerationNumber;

    /**
     * Runs the feed-building tasks; request threads wait on the returned futures instead of
     * building feeds themselves.
     */
    private ExecutorService executor;
    /**
     * Null map key under which the running full sync task is stored, and briefly its first batch;
     * the synchronized HashMap accepts a null key.
     */
    private static final Long FULL_SYNC_KEY = null;
    /**
     * Maps a requested generation to the task building its feed, or to a finished batch of a split
     * full sync. Lookups that decide whether to submit happen under this object's lock. An entry
     * is removed once its feed has been returned with its content fetched.
     */
    private Map<Long, Future<AtomFeed>> futures = Collections.synchronizedMap(new HashMap<Long, Future<AtomFeed>>());

    /**
     * How long a request waits on a feed task before answering 304; the task keeps running and
     * stays in futures.
     */
    private final long SYNC_TIMEOUT_SECS = 30;
    /**
     * Total time allowed for all object content fetches of one feed, checked every
     * CONTENT_WAIT_SLEEP_MILLISECS.
     */
    private final long CONTENT_TIMEOUT_SECS = 60;
    private final long CONTENT_WAIT_SLEEP_MILLISECS = 100;
    /**
     * Grace period given to a running task after shutdownNow in destroy.
     */
    private final long SHUTDOWN_TIMEOUT_MSECS = 2 * 1000;

    /**
     * Injected by field; asked whether new dirty markers exist before a repeated poll can be
     * answered with 304.
     */
    @Autowired
    private DirtyMarkerMonitor dirtyMarkerMonitor;

    /**
     * Must be set before requests are served; it starts the object content fetch for each
     * non-delete feed entry.
     */
    private N2rHttpRequestHandler n2rHttpRequestHandler;

    /**
     * Rejects null collaborators and a non-positive batch size up front, so later code does not
     * check them again. The dirty marker DAO is read from the config once, here.
     */
    public AtomHttpRequestHandler(
            VsphereIsLibConfig vsphereIsLibConfig,
            PublishingFramework publishingFramework,
            AtomFeedFactory atomFeedFactory,
            int batchSize) {
        if (vsphereIsLibConfig == null) {
            throw new NullPointerException("'vsphereIsLibConfig' cannot be null");
        }
        if (publishingFramework == null) {
            throw new NullPointerException("'publishingFramework' cannot be null");
        }
        if (atomFeedFactory == null) {
            throw new NullPointerException("'atomFeedFactory' cannot be null");
        }
        if (batchSize <= 0) {
            throw new IllegalArgumentException(
                    "batchSize must be a positive, non-zero integer");
        }
        this.publishingFramework = publishingFramework;
        this.dirtyMarkerDao = vsphereIsLibConfig.getDirtyMarkerDao();
        this.atomFeedFactory = atomFeedFactory;

        this.batchSize = batchSize;
        // creates an executor service to get the atom feed
        String prefix = "atom-";
        // With a CmBasedComponentConfig the service name goes into the thread prefix, giving
        // "atom-<service>-"; otherwise the prefix stays "atom-".
        if (vsphereIsLibConfig.getComponentConfig() instanceof CmBasedComponentConfig) {
            prefix = new StringBuilder(prefix).append(
                    ((CmBasedComponentConfig) vsphereIsLibConfig.getComponentConfig()).getService())
                    .append(
                            "-").toString();
        }
        executor = ExecutorFactory
                .createExecutor(prefix, 1);
    }

    /**
     * shutdownNow interrupts a running feed task. The wait is capped at SHUTDOWN_TIMEOUT_MSECS,
     * and an interrupt during the wait is re-asserted on the thread rather than lost.
     */
    @PreDestroy
    public void destroy() {
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(SHUTDOWN_TIMEOUT_MSECS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Required
    public void setN2rHttpRequestHandler(N2rHttpRequestHandler n2rHttpRequestHandler) {
        this.n2rHttpRequestHandler = n2rHttpRequestHandler;
    }

    /**
     * Add error entry in an add xml element to errorEntrySet.
     * This function is invoked by each callback handler to indicate vmodl entity is not good.
     *
     * @param resourceId     the identifier of the vmodl entity.
     * @param bindingClass   class of vmodl entity.
     */
    public void addErrVmodlEntity(
            String resourceId,
            Class<? extends Structure> bindingClass) {
        // Stored as the QsId string. handleRequest passes the whole set to removeEntries on each
        // feed it builds, so this entity is left out from then on; nothing in this class removes
        // entries from the set.
        String entry = new QsId(bindingClass, resourceId).toString();
        errorEntrySet.add(entry);
        log.error("Adding {0} to errorEntrySet. Size={1}", entry, errorEntrySet.size());
    }

    @Override
    public void handleRequest(
            HttpServletRequest request,
            final HttpServletResponse response)
            throws ServletException, IOException {
        final String contextPath = request.getContextPath();
        // A missing or non-numeric header gives 0; see getRequestedGeneration.
        final long requestedGeneration = getRequestedGeneration(request);
        final String providerId = request.getParameter("providerId");

        if (log.isTraceEnabled()) {
            log.trace("[BEGIN] getAtomFeed: InventoryService={0}, providerId={1}, "
                            + "requestedGeneration={2}, contextPath={3}",
                    request.getRemoteAddr(), providerId, requestedGeneration, contextPath);
        }
        // verify the request parameters
        if (!publishingFramework.getPullProviderId().equals(providerId)) {
            // error out 404 if providerId is not valid
            log.error("InventoryService={0} requested an invalid providerId={1}",
                    request.getRemoteAddr(), providerId);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            if (log.isTraceEnabled()) {
                log.trace("[END] getAtomFeed: status=ERROR, InventoryService={0}, "
                                + "providerId={1}, requestedGeneration={2}, httpStatus={3} PROVIDER_NOT_FOUND",
                        request.getRemoteAddr(), providerId, requestedGeneration,
                        response.getStatus());
            }
            return;
        }
        // Captured on the servlet thread so the executor task can run under the same activation
        // and operation ids, then restore its own.
        final String activationId = Activation.getActivationId();
        final String operationId = Activation.getOperationId();
        try {
            // A pending task or saved batch for this generation counts as new data. In that case
            // the monitor is not consulted at all, because || short-circuits.
            boolean hasNewDirtyMarkers = futures.containsKey(requestedGeneration) ||
                    dirtyMarkerMonitor.hasNewDirtyMarker(true);
            AtomFeed atomFeed;
            boolean emptyFeed = false;
            boolean badRequest = false;
            try {
                // The 304 fast path applies only when the client repeats the generation it asked
                // for last time and nothing has changed. currentGenerationNumber is unboxed to
                // compare with the primitive, so values are compared, and the null check guards
                // that unboxing.
                if (!hasNewDirtyMarkers && currentGenerationNumber != null
                        && currentGenerationNumber == requestedGeneration) {
                    atomFeed = getEmptyAtomFeed(requestedGeneration, contextPath);
                    emptyFeed = true;
                    if (log.isTraceEnabled()) {
                        log.trace("Generated empty sync content feed: InventoryService={0}, providerId={1}, " +
                                        "requestedGeneration={2}, newGeneration={3} maxGeneration={4}",
                                request.getRemoteAddr(), providerId,
                                requestedGeneration, atomFeed.getGeneration(), dirtyMarkerDao.getMaxGeneration());
                    }
                } else if (dirtyMarkerDao.isGenerationValid(requestedGeneration)) {
                    // Incremental sync is keyed by the requested generation. A second poll for the
                    // same generation, while the task runs or after a timeout, therefore waits on
                    // the same future.
                    atomFeed = getAtomFeedAsync(requestedGeneration, requestedGeneration,
                            new Callable<AtomFeed>() {
                                @Override
                                public AtomFeed call() throws Exception {
                                    String oldActivationId = Activation.getActivationId();
                                    String oldOperationId = Activation.getOperationId();
                                    // Runs on the executor thread. It installs the request's ids
                                    // for the task and puts back whatever the thread had before,
                                    // even when the task fails.
                                    Activation.set(activationId, operationId);
                                    log.trace("Incremental sync task started: {0}", requestedGeneration);
                                    try (
                                            DiagnosticTimer timer = diagnostics
                                            .rateSampleTimer(DIAG_INCREMENTAL_SYNC, Unit.MILLISECONDS);) {
                                        return getIncrementalSyncAtomFeed(requestedGeneration,
                                                contextPath);
                                    } finally {
                                        Activation.set(oldActivationId, oldOperationId);
                                    }

                                }
                            });

                    if (log.isTraceEnabled()) {
                        log.trace("Generated incremental sync content feed: InventoryService={0}, providerId={1}, " +
                                        "requestedGeneration={2}, newGeneration={3} maxGeneration={4}",
                                request.getRemoteAddr(), providerId,
                                requestedGeneration, atomFeed.getGeneration(), dirtyMarkerDao.getMaxGeneration());
                    }
                } else if (requestedGeneration > dirtyMarkerDao.getMaxGeneration()) {
                    // If the requested generation is larger than what dirty_markers has
                    // entries for, we cannot determine what changes the client might be
                    // missing. Return a BAD_REQUEST error to instigate a full sync.
                    badRequest = true;
                    // Even on error, we are sending out an valid feed.
                    atomFeed = atomFeedFactory.generateEmptyAtomFeed(publishingFramework.getPullProviderId(),
                            requestedGeneration,
                            new Date());
                    log.warn("Generated BAD_REQUEST feed. RequestedGeneration={0}, currentGenerationNumber={1}, maxGeneration={2}",
                            requestedGeneration,
                            currentGenerationNumber == null ? "0" :
                                    currentGenerationNumber.toString(),
                            dirtyMarkerDao.getMaxGeneration());
                } else {
                    // the requested generation is no longer valid, so a full sync atom feed is returned
                    log.debug("Waiting for the full sync task ...");
                    // Submitted under the null key, but getAtomFeedAsync first looks for a saved
                    // batch stored under requestedGeneration; that is how the follow-up polls of a
                    // split full sync are served.
                    atomFeed = getAtomFeedAsync(FULL_SYNC_KEY, requestedGeneration,
                            new Callable<AtomFeed>() {
                                @Override
                                public AtomFeed call() throws Exception {
                                    String oldActivationId = Activation.getActivationId();
                                    String oldOperationId = Activation.getOperationId();
                                    Activation.set(activationId, operationId);
                                    log.trace("Full sync task started");
                                    try (
                                            DiagnosticTimer timer = diagnostics
                                            .rateSampleTimer(DIAG_FULL_SYNC, Unit.MILLISECONDS);) {
                                        return getFullSyncAtomFeed(contextPath);
                                    } finally {
                                        Activation.set(oldActivationId, oldOperationId);
                                    }
                                }
                            });
                    if (log.isTraceEnabled()) {
                        log.trace("Generated full sync content feed: InventoryService={0}, " +
                                        "providerId={1}, requestedGeneration={2}, newGeneration={3} maxGeneration={4}",
                                request.getRemoteAddr(), providerId,
                                requestedGeneration, atomFeed.getGeneration(), dirtyMarkerDao.getMaxGeneration());
                    }
                }
                // Entities reported through addErrVmodlEntity are stripped here, after
                // getAtomFeedAsync has already fetched content for the feed.
                int nRemoved = atomFeed.removeEntries(errorEntrySet);
                if (nRemoved > 0) {
                    log.error("Removed {0} records in errorEntrySet from atomFeed.", nRemoved);
                }
            } catch (TimeoutException e) {
                // Send back a 304 and try again later.
                log.debug("Timed out: {0}", e.getMessage());
                // This also catches a timeout from the content wait. The task's future stays in
                // futures, so the next poll for this generation reuses the finished feed, or keeps
                // waiting on the running task, and retries the content fetch.
                atomFeed = getEmptyAtomFeed(requestedGeneration, contextPath);
                emptyFeed = true;
            }
            // The header goes out with 200, 304 and 400 alike; only the exception path below skips
            // it.
            response.setHeader("X-Vmomi-Current-Generation",
                    Long.toString(atomFeed.getGeneration()));
            if (badRequest) {
                // Set the status code as BAD_REQUEST to prompt the client to perform
                // a full sync operation to retrieve the most up-to-date data.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } else if (emptyFeed) {
                // No body is written for 304 or 400; only the 200 case prints the feed XML.
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                response.setContentType("text/xml");
                response.setStatus(HttpServletResponse.SC_OK);
                response.getWriter().println(atomFeed.toString());
                if (log.isTraceEnabled()) {
                    log.trace(XmlUtils.prettyFormat(atomFeed.toString()));
                }
            }
            if (log.isTraceEnabled()) {
                if (atomFeed.getSize() > 0) {
                    log.trace("[END] getAtomFeed: status=SUCCESS, InventoryService={0}, "
                                    + "providerId={1}, entryCount={2}, requestedGeneration={3}, "
                                    + "newGeneration={4}, httpStatus={5}, HAS_CONTENT",
                            request.getRemoteAddr(), providerId,
                            atomFeed.getSize(), requestedGeneration, atomFeed.getGeneration(),
                            response.getStatus());
                } else {
                    log.trace("[END] getAtomFeed: status=SUCCESS, InventoryService={0}, "
                                    + "providerId={1}, entryCount={2}, requestedGeneration={3}, "
                                    + "newGeneration={4}, httpStatus={5}, NO_CONTENT",
                            request.getRemoteAddr(), providerId,
                            atomFeed.getSize(), requestedGeneration, atomFeed.getGeneration(),
                            response.getStatus());
                }
            } else if (log.isDebugEnabled() && atomFeed.getSize() > 0) {
                log.debug("Atom requestedGeneration={0}, newGeneration={1}", requestedGeneration,
                        atomFeed.getGeneration());
            }
            // remember the generation the client has asked for
            if (badRequest) {
                // Reset to null so the client's next request, the full sync from 0, is not
                // answered with the empty 304 feed.
                currentGenerationNumber = null;
            } else {
                // Reached only after a reply was chosen. After a 500 the previous value is kept,
                // so the 304 fast path still applies to that earlier generation.
                currentGenerationNumber = requestedGeneration;
            }
        } catch (Exception e) {
            // Task failures come back wrapped in ExecutionException by the future, so their cause
            // is logged instead. An interrupt or a runtime failure also lands here, and the reply
            // is 500 with no generation header.
            Throwable tr;
            if (e instanceof ExecutionException) {
                tr = e.getCause();
            } else {
                tr = e;
            }

            log.error(tr, "Error while generating atom feed: "
                            + "InventoryService={0}, providerId={1}, requestedGeneration={2}",
                    request.getRemoteAddr(), providerId, requestedGeneration);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            if (log.isTraceEnabled()) {
                log.trace("[END] getAtomFeed: status=ERROR, InventoryService={0}, "
                                + "providerId={1}, requestedGeneration={2}, httpStatus={3}",
                        request.getRemoteAddr(), providerId, requestedGeneration,
                        response.getStatus());
            }
        }
    }

    /**
     * A missing header makes parseLong receive null, which throws just like a non-number. Both
     * fall back to 0, so a header of "abc" yields 0.
     */
    private long getRequestedGeneration(HttpServletRequest request) {
        long requestedGeneration;
        try {
            requestedGeneration = Long
                    .parseLong(request.getHeader("x-vmomi-if-modified-since-generation"));
        } catch (Exception e) {
            log.debug(e, "Error while retrieving requested generation");
            requestedGeneration = 0L;
        }
        return requestedGeneration;
    }

    /**
     * Builds one feed covering every object of every component. It reads the whole dirty marker
     * table in pages, groups the markers by provider id, collects all object refs from each
     * component's callback, and has the factory merge both into the feed. The feed's generation is
     * then set to the highest last-marker generation over all components, or 0 when there are no
     * markers.
     */
    private AtomFeed getFullSyncAtomFeed(String contextPath) {
        long maxGenerationQuery = 0;
        AtomFeed feed =
                atomFeedFactory.generateEmptyAtomFeed(publishingFramework.getPullProviderId(),
                        maxGenerationQuery,
                        new Date());
        long startGen = 0;
        // Get all dirty markers to use in generating the atom feed
        LinkedList<DirtyMarkerModel> dirtyMarkersList = new LinkedList<>();
        // Each page starts at the generation of the last marker of the previous page; the loop
        // ends only when a page comes back empty.
        while (true) {
            // Batch up dirty_marker db queries.
            List<DirtyMarkerModel> subMarkersList = dirtyMarkerDao.getDirtyMarkers(startGen,
                    fullSyncBatchSize);
            int subSize = subMarkersList.size();
            if (log.isTraceEnabled()) {
                log.trace("startGen={0}, number of records={1}", startGen, subSize);
            }
            if (subSize == 0) {
                break;
            }
            // The last element's generation becomes the next start, so the order of the DAO's page
            // decides where the next page begins.
            startGen = subMarkersList.get(subSize - 1).getGenerationNumber();
            dirtyMarkersList.addAll(subMarkersList);
        }

        // Group dirty markers based on providerIds
        Map<String, List<DirtyMarkerModel>> dirtyMarkerMap =
                groupDirtyMarkerModel(dirtyMarkersList);
        // Every configured component is processed, including those with no markers, which get an
        // empty list.
        for (String componentId : publishingFramework.getPullProviderComponents()) {
            List<DirtyMarkerModel> markersList = dirtyMarkerMap.get(componentId);
            if (markersList == null) {
                markersList = Collections.emptyList();
            }

            long maxGenerationComponent = 0;
            PullProviderComponentSettings componentSettings
                    = publishingFramework.getPullProviderComponentSettings(componentId);
            int totalSize = markersList.size();
            if (totalSize > 0) {
                // The last marker of the group is taken as the component's highest, since grouping
                // keeps the DAO's order. For example, components whose last markers are at 12 and
                // 20 give a feed generation of 20.
                maxGenerationComponent = markersList.get(totalSize - 1)
                        .getGenerationNumber();
                if (maxGenerationComponent > maxGenerationQuery) {
                    maxGenerationQuery = maxGenerationComponent;
                }
            }

            // Generate an object ref list from the callback handler
            List<VmodlEntityRef> entityRefs = new LinkedList<>();
            PublishingCallback callback = componentSettings.getPublishingCallback();
            if (log.isTraceEnabled()) {
                log.trace("componentId={0}, total records in DB={1}", componentId, totalSize);
            }
            Collection<Class<? extends Structure>> registeredBindingClasses
                    = componentSettings.getRegisteredBindingClasses();
            for (Class<? extends Structure> bindingClass : registeredBindingClasses) {
                // The callback is asked for refs in batches of batchSize. All batches are
                // combined, so the component's whole ref list is held in memory before the factory
                // call.
                ObjectRefResultSet objectRefResultset = callback.getAllObjectRefs(
                        bindingClass, batchSize);
                for (Collection<VmodlEntityRef> batchedEntityRefs : objectRefResultset) {
                    if (log.isTraceEnabled()) {
                        log.trace("Callback \"{0}\" returned \"{1}\" entries for "
                                + "BindingClass \"{2}\"", callback.getClass().getSimpleName(),
                                batchedEntityRefs.size(),
                                bindingClass.getSimpleName());
                    }

                    // combine all batches into one list
                    entityRefs.addAll(batchedEntityRefs);
                }
            }
            atomFeedFactory.generateFullSyncAtomFeed(feed, componentSettings, markersList,
                    entityRefs,
                    contextPath, maxGenerationComponent);
        }
        // Replaces the 0 the feed was created with.
        feed.setGeneration(maxGenerationQuery);
        if (log.isTraceEnabled()) {
            long minGenerationTable = dirtyMarkerDao.getMinGeneration();
            long maxGenerationTable = dirtyMarkerDao.getMaxGeneration();
            log.trace("DB min/max generations={0}/{1}. Returned generation={2}, feed size={3}",
                    minGenerationTable, maxGenerationTable, maxGenerationQuery, feed.getSize());
        }
        return feed;
    }

    /**
     * Get an atom feed set incremental from a previous state.
     *
     * @param requestedGeneration client generation.
     * @param contextPath         the context path of the url.
     * @return atom feed.
     */
    private AtomFeed getIncrementalSyncAtomFeed(
            long requestedGeneration, String contextPath) {
        AtomFeed feed =
                atomFeedFactory.generateEmptyAtomFeed(
                        publishingFramework.getPullProviderId(),
                        requestedGeneration,
                        new Date());
        // Only one page of at most batchSize markers is read per feed, starting from the client's
        // generation.
        List<DirtyMarkerModel> markersList =
                dirtyMarkerDao.getDirtyMarkers(requestedGeneration, batchSize);
        Map<String, List<DirtyMarkerModel>> dirtyMarkerMap =
                groupDirtyMarkerModel(markersList);
        // Each component gets a factory call, receiving an empty list when it has no markers in
        // this page.
        for (String componentId : publishingFramework.getPullProviderComponents()) {
            PullProviderComponentSettings componentSettings
                    = publishingFramework.getPullProviderComponentSettings(componentId);

            List<DirtyMarkerModel> markers = dirtyMarkerMap.get(componentId);
            if (markers == null) {
                markers = Collections.emptyList();
            }
            atomFeedFactory.generateChangeAtomFeed(feed, componentSettings,
                    markers, contextPath);
        }
        return feed;
    }

    /**
     * Get an empty atom feed set when there is no update.
     *
     * @param requestedGeneration client generation.
     * @param contextPath         the context path of the url.
     * @return atom feed.
     */
    private AtomFeed getEmptyAtomFeed(
            long requestedGeneration, String contextPath) {
        AtomFeed feed =
                atomFeedFactory.generateEmptyAtomFeed(
                        publishingFramework.getPullProviderId(),
                        requestedGeneration,
                        new Date());
        // Every component is given an empty marker list, so the factory is still called once per
        // component.
        for (String componentProviderId : publishingFramework.getPullProviderComponents()) {
            PullProviderComponentSettings componentSettings
                    = publishingFramework.getPullProviderComponentSettings(componentProviderId);
            atomFeedFactory.generateChangeAtomFeed(feed, componentSettings,
                    Collections.<DirtyMarkerModel>emptyList(),
                    contextPath);
        }
        return feed;
    }

    /**
     * Groups markers by provider id into lists that keep the input order. Providers with no
     * markers have no key, which callers treat as an empty list.
     */
    private Map<String, List<DirtyMarkerModel>> groupDirtyMarkerModel(
            List<DirtyMarkerModel> dirtyMarkers) {
        // group dirty markers based on providerId
        Map<String, List<DirtyMarkerModel>> dirtyMarkerMap =
                new HashMap<>();
        for (DirtyMarkerModel dirtyMarker : dirtyMarkers) {
            List<DirtyMarkerModel> dirtyMarkerList =
                    dirtyMarkerMap.get(dirtyMarker.getProviderId());
            if (dirtyMarkerList == null) {
                dirtyMarkerList = new LinkedList<>();
                dirtyMarkerMap.put(dirtyMarker.getProviderId(), dirtyMarkerList);
            }
            dirtyMarkerList.add(dirtyMarker);
        }
        return dirtyMarkerMap;
    }

    /**
     * Finds or starts the task for a key under this object's lock, then waits outside the lock for
     * up to SYNC_TIMEOUT_SECS. It splits a non-empty full sync result, fetches object content, and
     * only then removes the key. A TimeoutException from either wait leaves the entry in futures,
     * so a later poll reuses it.
     */
    private AtomFeed getAtomFeedAsync(Long generationKey,
            Long actualRequestedGeneration,
            Callable<AtomFeed> task)
            throws InterruptedException, ExecutionException, TimeoutException {
        Future<AtomFeed> atomFuture = null;
        Long key;
        synchronized (this) {
            // For a full sync, a saved batch under the client's generation takes priority over the
            // full sync task itself.
            if (Objects.equals(generationKey, FULL_SYNC_KEY) &&
                    futures.containsKey(actualRequestedGeneration)) {
                key = actualRequestedGeneration;
                atomFuture = futures.get(key);
            } else if (futures.containsKey(generationKey)) {
                key = generationKey;
                atomFuture = futures.get(key);
            } else {
                key = generationKey;
            }
            // A finished future that failed is dropped and its task resubmitted; a finished future
            // that succeeded is reused as it is.
            if (atomFuture != null && atomFuture.isDone()) {
                try {
                    atomFuture.get();
                } catch (ExecutionException e) {
                    // ignore errors and create a new future.
                    log.debug("Error in retrieving for {0}: {1}", key, e.getCause());
                    atomFuture = null;
                }
            }
            if (atomFuture == null) {
                log.trace("Submitting atom task: {0}", key);
                // Submission happens while holding the lock, so two polls cannot both submit a
                // task for the same key.
                atomFuture = executor.submit(task);
                futures.put(key, atomFuture);
            }
        }

        log.trace("Waiting for the atom task {0} ...", key);
        // Waiting happens outside the lock so other polls can look up or submit tasks in the
        // meantime.
        AtomFeed atomFeed = atomFuture.get(SYNC_TIMEOUT_SECS, TimeUnit.SECONDS);
        // Only a full sync result is split; an empty full sync feed is returned whole. Otherwise
        // the returned first batch replaces the full result.
        if (Objects.equals(key, FULL_SYNC_KEY) && atomFeed.getSize() > 0) {
            synchronized (this) {
                atomFeed = processFullSyncAtomFeed(atomFeed);
            }
        }
        // Content is fetched before the key is removed, so if this wait times out the finished
        // future stays and the next poll retries with the same feed.
        requestObjectContent(atomFeed);
        synchronized (this) {
            // Removing the null key here also drops the first batch that processFullSyncAtomFeed
            // stored under it, leaving only the later batches.
            futures.remove(key);
        }
        log.trace("Atom task finished: {0}, {1}", key, actualRequestedGeneration);
        return atomFeed;
    }

    /*
     * Returns the batch full sync atom feed to the caller and saves the remaining feeds into
     * the future table.
     * This function needs to be invoked in a synchronized block.
     */
    private AtomFeed processFullSyncAtomFeed(AtomFeed feed) {
        // The full feed's generation, the highest marker generation, marks the entries that must
        // start a batch of their own.
        long maxGeneration = feed.getGeneration();
        log.debug("Full sync atom feed max generation: {0},  size: {1}",
                maxGeneration, feed.getSize());
        List<AtomFeedEntry> sortedEntries = new LinkedList<>(feed.getEntries());
        // Sorted ascending by entry generation, so each batch covers a contiguous range and equal
        // generations sit together.
        Collections.sort(sortedEntries, new Comparator<AtomFeedEntry>() {
            @Override
            public int compare(AtomFeedEntry o1, AtomFeedEntry o2) {
                long generation1 = o1.getGeneration();
                long generation2 = o2.getGeneration();
                if (generation1 < generation2) {
                    return -1;
                } else if (generation1 == generation2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        // saves split atom feeds into future table
        AtomFeed atomFeed = atomFeedFactory.generateEmptyAtomFeed
                (publishingFramework.getPullProviderId(), 0L, new Date());
        AtomFeed feedToReturn = null;
        long previousGeneration = 0;
        long previousFeedGeneration = 0;
        int index = 0;
        // With batchSize 2, maxGeneration 9 and entry generations 0,3,5,5,9: batch one is [0,3],
        // and the first 5 fails the size check and closes it. Batch two is [5,5], with the second
        // 5 joining by equal generation. 9 then closes that batch and, being maxGeneration, starts
        // batch three alone.
        while (index < sortedEntries.size()) {
            AtomFeedEntry entry = sortedEntries.get(index);

            // objects with the same generation number should be saved in the same feed
            if (previousGeneration == entry.getGeneration()
                    || atomFeed.getSize() < batchSize && entry.getGeneration() < maxGeneration
                    || atomFeed.getSize() == 0 && entry.getGeneration() == maxGeneration) {
                // An entry joins in three cases: its generation equals the last one added, however
                // full the batch is; there is room and its generation is below maxGeneration; or
                // the batch is empty and it is at maxGeneration. previousGeneration starts at 0,
                // so all generation-0 entries go into the first batch regardless of batchSize.
                atomFeed.addEntry(entry);
                previousGeneration = entry.getGeneration();
                index++;
                // After the last entry is added, control falls through, so the final batch is
                // closed and saved too.
                if (index < sortedEntries.size()) {
                    continue;
                }
            }
            // the current batch is complete: the first one is returned under the full sync key,
            // each later one is saved under the generation of the batch before it
            if (feedToReturn == null) {
                // The first batch is returned to the caller and also stored under the null key,
                // which getAtomFeedAsync removes after use.
                feedToReturn = atomFeed;
                saveFutureAtomFeed(FULL_SYNC_KEY, atomFeed);
            } else {
                // Stored under the generation of the batch before it. That is the value the client
                // receives in the header with that batch and sends back in its next poll.
                saveFutureAtomFeed(previousFeedGeneration, atomFeed);
            }
            previousFeedGeneration = atomFeed.getGeneration();
            // The next batch's feed starts at the last generation added, for example 3 after batch
            // [0,3].
            atomFeed = atomFeedFactory.generateEmptyAtomFeed
                    (publishingFramework.getPullProviderId(),
                            previousGeneration, new Date());
        }
        return feedToReturn;
    }

    /**
     * Empty batches are not stored. The stored future is already done, ignores cancel and returns
     * the feed at once from both get methods. Callers must hold this object's lock, as the other
     * reads and writes of futures do.
     */
    private void saveFutureAtomFeed(Long generation, final AtomFeed atomFeed) {
        if (atomFeed.getSize() == 0) {
            return;
        }
        Future<AtomFeed> future = new Future<AtomFeed>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public AtomFeed get() throws InterruptedException, ExecutionException {
                return atomFeed;
            }

            @Override
            public AtomFeed get(long timeout, TimeUnit unit)
                    throws InterruptedException, ExecutionException, TimeoutException {
                return atomFeed;
            }
        };
        log.debug("Saving atom task generation {0}, size: {1}",
                generation, atomFeed.getSize());
        futures.put(generation, future);
    }

    /**
     * Starts one content fetch per non-delete entry and waits for all of them; delete entries are
     * skipped. The entry's n2r URL is XML-unescaped before it is parsed, and its query parameters
     * select the component settings and the object to fetch.
     */
    private void requestObjectContent(AtomFeed atomFeed)
            throws InterruptedException, TimeoutException {
        Collection<AtomFeedEntry> entries = atomFeed.getEntries();
        List<Future<ObjectContent>> n2rFutures = new ArrayList<>(entries.size());
        for (AtomFeedEntry entry : entries) {
            if (!entry.getChangeType().equals(AtomFeedEntry.ChangeType.DELETE)) {
                URI uri = URI.create(StringEscapeUtils.unescapeXml(entry.getN2rUrl()));
                List<NameValuePair> parameters = URLEncodedUtils.parse(uri, "utf-8");
                Map<String, String> parameterMap = new HashMap<String, String>();
                for (NameValuePair parameter : parameters) {
                    // A repeated query parameter keeps its last value; a missing one leaves null
                    // for that name.
                    parameterMap.put(parameter.getName(), parameter.getValue());
                }
                String componentId = parameterMap.get("componentId");
                String bindingClassName = parameterMap.get("bindingClass");
                String resourceId = parameterMap.get("resourceId");
                String generationStr = parameterMap.get("generation");
                String opaqueStr = parameterMap.get("opaque");
                PullProviderComponentSettings componentSettings =
                        publishingFramework.getPullProviderComponentSettings(componentId);
                // The raw query string is passed along with the decoded values.
                Future<ObjectContent> future = n2rHttpRequestHandler.getObjectContent(
                        uri.getQuery(), componentSettings,
                        bindingClassName, resourceId, generationStr, opaqueStr);
                n2rFutures.add(future);
            }
        }
        waitForObjectContent(n2rFutures);
    }

    /**
     * Polls the futures until all are done, throwing TimeoutException once CONTENT_TIMEOUT_SECS
     * have passed since the call; an empty list returns at once. Only isDone is checked, so a
     * failed fetch counts as done and its error is not seen here.
     */
    public void waitForObjectContent(List<Future<ObjectContent>> n2rFutures)
            throws InterruptedException, TimeoutException {
        long currentTime = System.currentTimeMillis();
        long timeoutTime = currentTime + CONTENT_TIMEOUT_SECS * 1000;
        while (true) {
            int notDoneCount = 0;
            for (Future<ObjectContent> future : n2rFutures) {
                if (!future.isDone()) {
                    notDoneCount++;
                }
            }
            if (notDoneCount <= 0) {
                return;
            }
            log.trace("{0} out of {1} future not done", notDoneCount, n2rFutures.size());
            currentTime = System.currentTimeMillis();
            if (currentTime >= timeoutTime) {
                throw new TimeoutException("A number of futures to retrieve the "
                        + "object content are not done: " + notDoneCount + " out of " +
                        n2rFutures.size());
            }
            // this is not a true wait and the timing may not be exactly on the timeout time
            long sleepTime = Math.min(CONTENT_WAIT_SLEEP_MILLISECS, timeoutTime - currentTime);
            // The last sleep is cut to the time left, so with 40 ms remaining it sleeps 40 ms
            // instead of 100.
            Thread.sleep(sleepTime);
        }
    }

    @Override
    public Long getCurrentGenerationNumber() {
        return currentGenerationNumber;
    }
}
