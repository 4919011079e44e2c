/*
 * Each call opens a new session, which the caller owns and must close through the returned
 * conversation; the session factory must be set first.
 */
package com.vmware.vsphere.vcde.persist;

import org.hibernate.SessionFactory;

/**
 * Opens conversations on the session factory of the program's database.
 */
public class ConversationFactoryImpl {

   private SessionFactory sessionFactory;

   public Conversation getConversation() {
      return new Conversation(sessionFactory.openSession());
   }

   public void setSessionFactory(SessionFactory sessionFactory) {
      this.sessionFactory = sessionFactory;
   }
}
