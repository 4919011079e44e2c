/*
 * getDatabaseType lowercases the URL and returns the first constant, in declaration order, whose
 * prefix the URL starts with.
 */
package com.vmware.vsphere.vcde;

/**
 * The databases the product runs on, each known by its JDBC URL prefix and with a query that
 * checks a connection.
 */
public enum DatabaseType {
   POSTGRES("jdbc:postgresql:", "SELECT 1"),
   MS_SQL("jdbc:sqlserver:", "SELECT 1"),
   ORACLE("jdbc:oracle:", "SELECT 1 FROM DUAL"),
   HSQLDB("jdbc:hsqldb:", "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS"),
   /** Any other database; it comes last, its prefix matches every URL, it has no query */
   OTHER("", null);

   private final String urlPrefix;
   private final String connectionValidationQuery;

   DatabaseType(String urlPrefix, String connectionValidationQuery) {
      this.urlPrefix = urlPrefix;
      this.connectionValidationQuery = connectionValidationQuery;
   }

   /**
    * Gives null for OTHER, so callers must handle a database that has no validation query.
    */
   public String getConnectionValidationQuery() {
      return connectionValidationQuery;
   }

   /**
    * @param jdbcUrl the JDBC URL of the database
    * @return the type whose URL prefix the URL has, OTHER for a URL of another database
    * @throws IllegalArgumentException for no URL
    */
   public static DatabaseType getDatabaseType(String jdbcUrl) {
      for (DatabaseType type : values()) {
         // OTHER's empty prefix matches every URL that is not null, so the exception is reached
         // only for null; JDBC:Oracle:thin lowercases to a match for ORACLE, while jdbc:mysql
         // falls through to OTHER.
         if (jdbcUrl != null && jdbcUrl.toLowerCase().startsWith(type.urlPrefix)) {
            return type;
         }
      }
      throw new IllegalArgumentException("Unsupported database URL: " + jdbcUrl);
   }
}
