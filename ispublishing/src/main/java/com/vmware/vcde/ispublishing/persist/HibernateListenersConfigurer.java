/*
 * Appends the Spring-injected DirtyMarkerMonitor to Hibernate's post-commit insert and update
 * listener groups, reaching the EventListenerRegistry through the session factory's service
 * registry. setSessionFactory must be called before registerListeners.
 */
package com.vmware.vcde.ispublishing.persist;

import org.hibernate.SessionFactory;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * Holds references to listeners configured using Spring that need to be registered with Hibernate.
 *
 */
public class HibernateListenersConfigurer {
   private SessionFactory sessionFactory;

   @Autowired
   private DirtyMarkerMonitor dirtyMarkerMonitor;

   @Required
   public void setSessionFactory(SessionFactory sessionFactory) {
       this.sessionFactory = sessionFactory;
   }

   public void registerListeners() {
      // The cast requires the injected SessionFactory to be Hibernate's SessionFactoryImpl; any
      // other implementation throws ClassCastException here.
      EventListenerRegistry registry = ((SessionFactoryImpl)sessionFactory).getServiceRegistry()
            .getService(EventListenerRegistry.class);
      
      // Appending keeps any listeners already present in these groups.
      registry.getEventListenerGroup(EventType.POST_COMMIT_INSERT).appendListener(dirtyMarkerMonitor);
      registry.getEventListenerGroup(EventType.POST_COMMIT_UPDATE).appendListener(dirtyMarkerMonitor);
   }
}
