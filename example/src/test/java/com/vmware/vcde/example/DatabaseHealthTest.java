/*
 * Checks the database health reporter's outcomes. The example database gives GREEN, an unreachable
 * server or a failing health query gives RED, and a database kind the reporter does not handle
 * gives UNSUPPORTED. The reporter helper builds a reporter on its own Hibernate session factory.
 * It keeps the database actually connected to apart from the JDBC URL the reporter is told,
 * because that URL decides which query the reporter sends. Each outcome is identified by the
 * message key of the first status message.
 */
package com.vmware.vcde.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vcde.common.services.cm.health.impl.DatabaseHealthStatusReporter;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vsphere.vcde.persist.ConversationFactoryImpl;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

class DatabaseHealthTest {

   /**
    * Every message key is this class prefix followed by the outcome name, for example the prefix
    * plus "db_health_green".
    */
   private static final String KEYS = "com.vmware.vcde.common.services.cm.health.impl.MessageKeys.";

   @Test
   void reportsGreenForTheExampleDatabase() throws Exception {
      StatusInfo status = Example.bean(DatabaseHealthStatusReporter.class).call();
      assertEquals(HealthStatus.Code.GREEN, status._statusCode);
      assertEquals(KEYS + "db_health_green", status._messages[0].getKey());
   }

   @Test
   void reportsRedWhenTheDatabaseIsDownOrTheQueryFails() throws Exception {
      // No database server listens on port 1.
      StatusInfo down = reporter("jdbc:hsqldb:hsql://127.0.0.1:1/none", "jdbc:hsqldb:hsql://127.0.0.1:1/none").call();
      // A refused connection gives RED with the connection-failure key, and the message starts
      // with the fixed text followed by the cause.
      assertEquals(HealthStatus.Code.RED, down._statusCode);
      assertEquals(KEYS + "db_connection_failure", down._messages[0].getKey());
      assertTrue(down._messages[0].getMessage().startsWith("The database cannot be reached: "), down.toString());

      // An Oracle URL makes the reporter ask for DUAL, which the HSQLDB database lacks.
      StatusInfo failed = reporter("jdbc:hsqldb:mem:health", "jdbc:oracle:thin:@db:1521/x").call();
      // The in-memory HSQLDB database is reached but rejects the Oracle-style query. SQLState
      // class 42 is the SQL-standard class for syntax errors and access rule violations, so the
      // key is the unknown-access-error one.
      assertEquals(HealthStatus.Code.RED, failed._statusCode);
      assertEquals(KEYS + "db_unknown_access_error", failed._messages[0].getKey());
      assertTrue(failed._messages[0].getMessage().startsWith("The database access failed: SQLState 42"),
            failed.toString());
   }

   @Test
   void reportsUnsupportedForAnotherDatabaseWithoutQueryingIt() throws Exception {
      // No conversation factory is set, so this reporter has no database to reach; the MySQL URL
      // alone leads to UNSUPPORTED.
      DatabaseHealthStatusReporter reporter = new DatabaseHealthStatusReporter();
      reporter.setJdbcUrl("jdbc:mysql://db:3306/x");
      StatusInfo status = reporter.call();
      assertEquals(HealthStatus.Code.UNSUPPORTED, status._statusCode);
      assertEquals(KEYS + "db_unknown_access_error", status._messages[0].getKey());
   }

   /**
    * databaseUrl is what the session factory connects to, while reportedUrl is only handed to the
    * reporter to choose its query.
    */
   private static DatabaseHealthStatusReporter reporter(String databaseUrl, String reportedUrl) {
      ConversationFactoryImpl conversations = new ConversationFactoryImpl();
      conversations.setSessionFactory(new LocalSessionFactoryBuilder(
            new DriverManagerDataSource(databaseUrl, "SA", ""))
            .setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect")
            .setProperty("hibernate.native_exception_handling_51_compliance", "true") // as the example's
            .buildSessionFactory());
      DatabaseHealthStatusReporter reporter = new DatabaseHealthStatusReporter();
      reporter.setConversationFactory(conversations);
      reporter.setJdbcUrl(reportedUrl);
      return reporter;
   }
}
