/*
 * Wraps an XmlIsQueryDao and turns each XML document it returns into an instance of a typed model
 * structure. Every public lookup checks its argument, lets the XML layer build and run the XQuery
 * against a pooled provider client, then passes each resulting DOM Document through one
 * Deserializer made from this instance's SerializerFactory, keeping the order the XML layer
 * returned. The model class, factory, deserializer and XML layer are set once in the constructor
 * and shared by all calls, and none of them is reassigned afterwards.
 */
package com.vmware.vcde.ispublishing.dao.impl;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.is.Deserializer;
import com.vmware.vapi.is.SerializerFactory;
import com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vim.query.client.provider.ProviderClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

/**
 * Declared abstract with no abstract methods, so it can only be instantiated through a subclass
 * that supplies the model class; T must be a vAPI Structure so the deserializer can bind documents
 * to it.
 */
public abstract class ModelIsQueryDao<T extends Structure>   implements InventoryServiceQueryDao<T> {

   private final Class<T> modelClass;
   private final XmlIsQueryDao xmlQueryDao;
   private final SerializerFactory serializerfactory;
   private final Deserializer deserializer;


   /**
    * @param providerClientAutoCloseFactory
    *           The factory is used to retain a shared pool/vector of the client.
    * @param componentName
    * @param providerId
    * @param modelClass
    */
   public ModelIsQueryDao(PooledAutoCloseFactory<ProviderClient> providerClientAutoCloseFactory, String componentName,
         String providerId, Class<T> modelClass) {
      // Arguments are checked in the same order and with the same exceptions as XmlIsQueryDao, so
      // a bad argument fails before the SerializerFactory is built.
      if (providerClientAutoCloseFactory == null) {
         throw new NullPointerException("providerClientAutoCloseFactory");
      }

      if (StringUtils.isEmpty(componentName)) {
         throw new IllegalArgumentException("'componentName' cannot be null nor empty");
      }

      if (StringUtils.isEmpty(providerId)) {
         throw new IllegalArgumentException("'providerId' cannot be null nor empty");
      }

      if (modelClass == null) {
         throw new NullPointerException("modelClass");
      }
      this.modelClass = modelClass;

      // One factory per instance; the deserializer made from it and its createXmlInputSource are
      // reused for every document this instance converts.
      this.serializerfactory = new SerializerFactory();
      this.deserializer = serializerfactory.createDeserializer();

      // Built last. Its constructor instantiates modelClass and throws IllegalArgumentException
      // unless it is a static model structure with a @ModelKey field.
      this.xmlQueryDao = new XmlIsQueryDao(providerClientAutoCloseFactory, componentName, providerId, modelClass);
   }


   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#getByDocumentId(java.lang.String)
    */
   @Override
   public T getByDocumentId(String qsId) throws Exception {
      if (StringUtils.isEmpty(qsId)) {
         throw new IllegalArgumentException("'qsId' cannot be null nor empty");
      }

      // Stays null when the XML layer returns no document, which covers zero matches and, with
      // assertions off, more than one match.
      T model = null;

      Document xmlDoc = xmlQueryDao.getByDocumentId(qsId);

      if (xmlDoc != null) {
         model = deserializer.deserialize(serializerfactory.createXmlInputSource(xmlDoc), modelClass);
      }

      return model;
   }



   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#getByResourceId(java.lang.String)
    */
   @Override
   public List<T> getByResourceId(String resourceId) throws Exception {
      if (StringUtils.isEmpty(resourceId)) {
         throw new IllegalArgumentException("'resourceId' cannot be null nor empty");
      }
      // The XML layer maps resourceId to the stored resource attribute before querying; no matches
      // yield an empty, mutable list here, never null.
      List<Document> docList = xmlQueryDao.getByResourceId(resourceId);
      List<T> modelList = new ArrayList<T>();
      // A deserialization failure propagates and discards the documents already converted, so no
      // partial list is returned.
      for (Document xmlDoc : docList) {
         T model = deserializer.deserialize(serializerfactory.createXmlInputSource(xmlDoc), modelClass);
         modelList.add(model);
      }
      return modelList;
   }


   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#getAll()
    */
   @Override
   public List<T> getAll() throws Exception {
      // Converts every stored document of this model type, one by one, in the order the XML layer
      // returned them.
      List<Document> docList = xmlQueryDao.getAll();
      List<T> modelList = new ArrayList<T>();
      for (Document xmlDoc : docList) {
         T model = deserializer.deserialize(serializerfactory.createXmlInputSource(xmlDoc), modelClass);
         modelList.add(model);
      }
      return modelList;
   }



   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#query(java.lang.String, java.util.Map)
    */
   @Override
   public List<T> query(String xQuery, Map<String, Object> queryOptions) throws Exception {

      if (StringUtils.isEmpty(xQuery)) {
         throw new IllegalArgumentException("'xQuery' cannot be null nor empty");
      }

      // queryOptions go to the dispatcher unchanged, so the caller's map replaces the defaults
      // (sync provider, component and provider targeting) that the one-argument overload adds.
      List<Document> docList = xmlQueryDao.query(xQuery, queryOptions);
      List<T> modelList = new ArrayList<>();
      for (Document xmlDoc : docList) {
         T model = deserializer.deserialize(serializerfactory.createXmlInputSource(xmlDoc), modelClass);
         modelList.add(model);
      }
      return modelList;

   }



   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vcde.ispublishing.dao.InventoryServiceQueryDao#query(java.lang.String)
    */
   @Override
   public List<T> query(String xQuery) throws Exception {
      if (StringUtils.isEmpty(xQuery)) {
         throw new IllegalArgumentException("'xQuery' cannot be null nor empty");
      }      
      // Uses the XML layer's default options, which target this DAO's component name and provider
      // id.
      List<Document> docList = xmlQueryDao.query(xQuery);
      List<T> modelList = new ArrayList<>();
      for (Document xmlDoc : docList) {
         T model = deserializer.deserialize(serializerfactory.createXmlInputSource(xmlDoc), modelClass);
         modelList.add(model);
      }
      return modelList;
   }

   
   
   /**
    * The value was read from the model key field's id type when the XML layer was constructed.
    */
   public String getResourceTypeName() {
	   return this.xmlQueryDao.getResourceTypeName();
   }
}
