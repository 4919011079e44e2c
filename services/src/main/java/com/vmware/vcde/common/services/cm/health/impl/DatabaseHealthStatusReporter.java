/*
 * Checks database health by running the database type's validation query on a conversation from
 * the injected factory, then turns the outcome into a status code with one message. The JDBC URL
 * picks the database type, and any type other than the four listed gets UNSUPPORTED without
 * opening a connection. A query that returns without throwing gives GREEN. A connection exception
 * or any other Hibernate failure gives RED, with the message key chosen from the error. The
 * factory and URL must be set through the setters before call runs.
 */
package com.vmware.vcde.common.services.cm.health.impl;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;
import com.vmware.vcde.common.services.cm.health.ServiceHealthReporter;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vsphere.vcde.DatabaseType;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.persist.Conversation;
import com.vmware.vsphere.vcde.persist.ConversationFactoryImpl;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.exception.JDBCConnectionException;

/**
 * A Health status generator that check if the Database is working.
 */
public class DatabaseHealthStatusReporter implements ServiceHealthReporter {

   private ConversationFactoryImpl conversationFactory;
   private String jdbcUrl;
   private String username;
   private String password;
   /**
    * Passed to Query.setTimeout, which takes seconds, so the validation query is limited to 30
    * seconds.
    */
   private static final int QUERY_TIMEOUT_IN_SECONDS = 30;

   private Logger logger = LoggerHelper.getLogger(DatabaseHealthStatusReporter.class.getName());

   /**
    * Runs the database validation query through the conversation factory and
    * reports the resulting health status.
    */
   @Override
   public HealthStatusServlet.StatusInfo call() throws Exception {
      // The database type comes only from the URL, so a wrong URL changes both the query and the
      // supported-type check.
      DatabaseType dbType = DatabaseType.getDatabaseType(jdbcUrl);
      String queryString = dbType.getConnectionValidationQuery();
      // The validation query is read before this check, but it is only used once the type has
      // passed.
      if (!DatabaseType.POSTGRES.equals(dbType)
              && !DatabaseType.MS_SQL.equals(dbType)
              && !DatabaseType.ORACLE.equals(dbType)
              && !DatabaseType.HSQLDB.equals(dbType)) {
         // Returns before the factory is touched, so an unsupported type never opens a connection.
         return new HealthStatusServlet.StatusInfo(HealthStatus.Code.UNSUPPORTED,
                 new LocalizableMessage[] { MessageKeys.db_unknown_access_error
                 .getVimLocalizableMessage("Unsupported database type") });
      }

      try {
         // Uses default connection to query the DB with the validation query.
         try (Conversation conversation = conversationFactory.getConversation()) {
            // Uses raw SQL, not HQL, because the validation query is written in the database's own
            // dialect.
            Query query = conversation.createSqlQuery(queryString);
            // The result is thrown away; only whether the query throws matters. Try-with-resources
            // closes the conversation before any catch handler runs.
            query
                .setTimeout(QUERY_TIMEOUT_IN_SECONDS)
                .uniqueResult();
         }

      } catch (JDBCConnectionException e) {
         // This handler has to come before the HibernateException one: JDBCConnectionException is
         // a subclass of it and would otherwise never be reached.
         logger.error("Application failed to connect to DB server. {0}:{1}", e.getCause(), e.getLocalizedMessage());
         return new HealthStatusServlet.StatusInfo(HealthStatus.Code.RED,
                 new LocalizableMessage[] { MessageKeys.db_connection_failure
                        .getVimLocalizableMessage(e.getLocalizedMessage()) });
      } catch (HibernateException e) {
         logger.error("Unknown application error when connecting to DB server. {0}:{1}", e.getCause(), e.getLocalizedMessage());
         LocalizableMessage message;
         // Only an SQLException cause carries an SQLState, so only this branch adds it to the
         // detail text.
         if (e.getCause() instanceof SQLException) {
            String detailedMessage = "SQLState " + ((SQLException)e.getCause()).getSQLState() + ": " + e.getLocalizedMessage();
            String errorMessage = e.getLocalizedMessage();
            // The key is picked by matching text case-insensitively. For example, "Connection
            // refused" or "Statement closed" maps to db_connection_failure with the detail
            // "SQLState <state>: <message>", while "syntax error" maps to db_unknown_access_error.
            if (StringUtils.containsIgnoreCase(errorMessage, "connection")
               || StringUtils.containsIgnoreCase(errorMessage, "closed")) {
               message = MessageKeys.db_connection_failure.getVimLocalizableMessage(detailedMessage);
            } else {
               message = MessageKeys.db_unknown_access_error.getVimLocalizableMessage(detailedMessage);
            }
         } else {
            // A null or non-SQL cause reports the bare message, with no SQLState prefix.
            message = MessageKeys.db_unknown_access_error.getVimLocalizableMessage(e.getLocalizedMessage());
         }
         return new HealthStatusServlet.StatusInfo(HealthStatus.Code.RED, new LocalizableMessage[] { message });
      }

      // Reached only when the query succeeds. Exceptions that are not Hibernate exceptions leave
      // call uncaught.
      return new HealthStatusServlet.StatusInfo(HealthStatus.Code.GREEN,
              new LocalizableMessage[] { MessageKeys.db_health_green.getVimLocalizableMessage() });
   }

   public ConversationFactoryImpl getConversationFactory() {
      return conversationFactory;
   }

   /**
    * Must be set before call for a supported type, or getConversation is invoked on null.
    */
   public void setConversationFactory(ConversationFactoryImpl conversationFactory) {
      this.conversationFactory = conversationFactory;
   }

   public String getJdbcUrl() {
      return jdbcUrl;
   }

   /**
    * Drives the choice of database type in call, so it must be set before call.
    */
   public void setJdbcUrl(String jdbcUrl) {
      this.jdbcUrl = jdbcUrl;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }


}
