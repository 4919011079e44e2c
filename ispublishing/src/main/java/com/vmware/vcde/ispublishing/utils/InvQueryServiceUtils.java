/*
 * Runs inventory service lookups for model classes named at run time, either by resource id or by
 * a free-form XQuery, and turns failures into vAPI errors. Every query method first fills a blank
 * provider name or id from the injected ProviderConfigManager, loads the binding class by name,
 * then builds a fresh DAO on the shared client pool. That pool comes from setInvsvcClientPools, so
 * the setter must have run before any query. handleQueryError is a separate helper that lets a
 * caller keep retrying until a two-minute limit passes.
 */
package com.vmware.vcde.ispublishing.utils;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.ispublishing.QsId;
import com.vmware.vcde.ispublishing.dao.impl.ModelIsQueryDao;
import com.vmware.vcde.ispublishing.dao.impl.XmlIsQueryDao;
import com.vmware.vcde.ispublishing.provider.ProviderConfigManager;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vim.query.client.provider.ProviderClient;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.w3c.dom.Document;

public class InvQueryServiceUtils {

	/**
	 * Total time, measured from the caller's start time, after which handleQueryError stops asking
	 * for a retry.
	 */
	private static final long TIMEOUT_MILLIS = 120 * 1000L;
	/**
	 * Pause before each retry; with the two-minute limit a caller gets roughly twenty retries when
	 * the queries themselves are quick.
	 */
	private static final long SYNC_WAIT_TIME_MILLIS = 6 * 1000L;
	private static final String ERROR_ID = "error";
	private static final Logger logger = LoggerFactory.getLogger(InvQueryServiceUtils.class);

	/**
	 * Client pool handed to every DAO built here; Spring must inject it because the setter is
	 * marked required.
	 */
	private PooledAutoCloseFactory<ProviderClient> invsvcClientPools;
	
	/**
	 * Supplies the default provider name and id when a caller passes a blank one.
	 */
	@Autowired
	private ProviderConfigManager providerConfigManager;

	@Required
	public void setInvsvcClientPools(
			PooledAutoCloseFactory<ProviderClient> clientPools) {
		this.invsvcClientPools = clientPools;
	}

	/**
	 * Returns if the requestor should requery, which is true if the total time
	 * was less than the timeout. Sleeps if it returns true.
	 */
	public boolean handleQueryError(String id, long startTime) {
		// Elapsed time includes earlier sleeps; e.g. a start 125000 ms ago returns false at once,
		// while one 30000 ms ago sleeps six seconds and returns true.
		if ((System.currentTimeMillis() - startTime) > TIMEOUT_MILLIS) {
			logger.error("Inventory Service Query {} timed out.", id);
			return false;
		} else {
			try {
				Thread.sleep(SYNC_WAIT_TIME_MILLIS);
				return true;
			} catch (InterruptedException e) {
				// An interrupt during the sleep surfaces as an unchecked exception with the
				// InterruptedException as its cause.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Concrete DAO used by the model queries; it passes its four arguments unchanged to
	 * ModelIsQueryDao and adds nothing else.
	 */
	public static class ModelQueryDao extends ModelIsQueryDao {
		public ModelQueryDao(PooledAutoCloseFactory providerClientAutoCloseFactory,
				String componentName, String providerId, Class modelClass) {
			super(providerClientAutoCloseFactory, componentName, providerId,
					modelClass);
		}
	}

	public List<Structure> handleQuery(String id, String bindingClass) {
		return handleQuery(id, bindingClass, null, null);
	}
	
	public List<Structure> handleQuery(String id, String bindingClass, String providerName, String providerId) {
		
		// isBlank treats null, empty and whitespace-only values alike, so any of them selects the
		// configured value.
		if (StringUtils.isBlank(providerName)) {
			providerName = providerConfigManager.getProductName();
		}
		if (StringUtils.isBlank(providerId)) {
			providerId = providerConfigManager.getProviderId();
		}

		try {
			// The name must resolve through this class loader; a missing class ends in the
			// InvalidArgument error below rather than an internal error.
			final Class<? extends Structure> binding = (Class<? extends Structure>)Class.forName(bindingClass);
			
			final ModelQueryDao dao = new ModelQueryDao(invsvcClientPools,
					providerName, providerId, binding);
			// The DAO is searched by the resource id that QsId derives from the binding and the
			// raw id, not by the raw id itself.
			final QsId qsId = new QsId(binding, id);
			final String resourceId = qsId.getQsResourceId();
			logger.trace("Looking for resourceID {}", resourceId);

			try {
				final List<Structure> docs = dao.getByResourceId(resourceId);
				// An empty result is reported as NotFound carrying the original id and class name,
				// so callers can tell a miss from a failure.
				if (docs.isEmpty()) {
					throw VapiErrorBuilder.build(NotFound.class, Arrays.asList(
							new LocalizableMessage(ERROR_ID, 
									"Inventory service cannot locate object",
									Arrays.asList(id, bindingClass))));
				} else
					return docs;

			} catch (NotFound e) {
				// Caught ahead of the general catch below, which would otherwise turn this miss
				// into an InternalServerError.
				throw e;
			} catch (Exception e) {
				// Any other failure from the DAO is logged with the resource id and reported as
				// InternalServerError.
				logger.error(
						"Unable to query IS for resource Id {} class {}, error {}",
						new Object[] { resourceId, bindingClass, e });
				throw VapiErrorBuilder.build(InternalServerError.class, Arrays.asList(
								new LocalizableMessage(ERROR_ID, 
										"Unable to query inventory service", 
										Arrays.asList(resourceId, bindingClass))));
			}
		} catch (ClassNotFoundException e) {
			logger.error(
					"Cannot locate model class {} for IS query, ClassNotFoundException",
					bindingClass);
			throw VapiErrorBuilder.build(InvalidArgument.class, Arrays.asList(
					new LocalizableMessage(ERROR_ID, 
							"Cannot locate model class", 
							Arrays.asList(bindingClass))));
		}
	}

	public List handleXQuery(String modelClass, String xQuery) {
		return handleXQuery(modelClass, xQuery, null, null);
	}
	
	/**
	 * Unlike the id lookups, every failure here, including an unknown class name, becomes an
	 * InternalServerError with no message list.
	 */
	public List handleXQuery(String modelClass, String xQuery, String providerName, String providerId) {
		if (StringUtils.isBlank(providerName)) {
			providerName = providerConfigManager.getProductName();
		}
		if (StringUtils.isBlank(providerId)) {
			providerId = providerConfigManager.getProviderId();
		}

		try {

			logger.debug("querying modelClass={}, xquery={}", modelClass, xQuery);

			final Class<? extends Structure> binding = (Class<? extends Structure>) Class
					.forName(modelClass);
			final ModelQueryDao dao = new ModelQueryDao(invsvcClientPools,
					providerName, providerId, binding);

			// The XQuery text goes to the DAO unchanged and the DAO's list is returned as is.
			return dao.query(xQuery);
		} catch (ClassNotFoundException e) {
			logger.error(
					"Cannot locate model class {} for IS query {}, ClassNotFoundException", 
					modelClass, xQuery);
			throw new InternalServerError();
		} catch (Exception e) {
			logger.error("Unable to query IS for xquery: "+ xQuery +" class: " + modelClass, e);
		     throw new InternalServerError();
		}
	}

    public String handleQueryXml(String id, String optionalVcGuid,
			String bindingClass) {
    	return handleQueryXml(id, optionalVcGuid, bindingClass, null, null);
    }
    
    /**
     * Same flow as handleQuery, but through XmlIsQueryDao, returning the found documents
     * serialized as XML text instead of model structures.
     */
    public String handleQueryXml(String id, String optionalVcGuid,
			String bindingClass, String providerName, String providerId) {
		
		if (StringUtils.isBlank(providerName)) {
			providerName = providerConfigManager.getProductName();
		}
		if (StringUtils.isBlank(providerId)) {
			providerId = providerConfigManager.getProviderId();
		}

        logger.debug("raw queryXml id={}, bindingClass={}", id, bindingClass);

        try {
            final Class<? extends Structure> binding =
                    (Class<? extends Structure>) Class.forName(bindingClass);
            final XmlIsQueryDao dao =
                    new XmlIsQueryDao(invsvcClientPools, providerName, providerId, binding);

            // With a GUID the id becomes id:guid, e.g. "vm-12" and "abc" give "vm-12:abc", before
            // QsId derives the resource id; the NotFound message then carries the joined id.
            if (optionalVcGuid != null) {
                id = id + ":" + optionalVcGuid;
            }        	
            final QsId qsId = new QsId(binding, id);
            final String resourceId = qsId.getQsResourceId();
            logger.debug("Looking for resourceID {}", resourceId);

            try {
                StringBuilder builder = new StringBuilder();
                final List<Document> docs = dao.getByResourceId(resourceId);
                if (docs.isEmpty()) {

                    throw VapiErrorBuilder.build(NotFound.class, Arrays.asList(
        					new LocalizableMessage(ERROR_ID, 
									"IS cannot locate object",
									Arrays.asList(id, bindingClass))));
                } else {
                    // Each document's root element is serialized with XmlUtils.nodeToString and
                    // appended with no separator or enclosing element, so two documents yield two
                    // root elements back to back.
                    for (final Document doc : docs) {
                        builder.append(XmlUtils.nodeToString(doc.getDocumentElement()));
                    }
                    return builder.toString();
                }
            } catch (NotFound e) {
            	logger.debug("Caught NotFound Exception for resource:{} class:{}", 
            			resourceId, bindingClass);

                throw e;
            } catch (Exception e) {
                logger.error("Unable to query IS for resource:{} class:{}, error {}",
                        resourceId, bindingClass, e );
            	throw VapiErrorBuilder.build(InternalServerError.class, Arrays.asList(
                		new LocalizableMessage(ERROR_ID, 
								"Unable to query IS",
								Arrays.asList(resourceId, bindingClass))));
            }
        } catch (ClassNotFoundException e) {
            logger.error("Cannot locate model class {} for IS query {}, ClassNotFoundException"
                    , bindingClass, id );
        	// An unknown class name is reported as InvalidArgument, matching handleQuery.
        	throw VapiErrorBuilder.build(InvalidArgument.class, Arrays.asList(
					new LocalizableMessage(ERROR_ID, 
							"Cannot locate model class", 
							Arrays.asList(bindingClass))));
        }
    }

}
