/*
 * Wraps one Hibernate session so native SQL can be run and the session closed through
 * try-with-resources. The constructor is package-private, so conversations come only from classes
 * in this package.
 */
package com.vmware.vsphere.vcde.persist;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * A unit of work on the database: a Hibernate session that is closed with the conversation.
 */
public class Conversation implements AutoCloseable {

   private final Session session;

   Conversation(Session session) {
      this.session = session;
   }

   @SuppressWarnings("rawtypes")
   public Query createSqlQuery(String sql) {
      // Returns the raw Query type, which is why the unchecked warning is suppressed.
      return session.createSQLQuery(sql);
   }

   @Override
   public void close() {
      session.close();
   }
}
