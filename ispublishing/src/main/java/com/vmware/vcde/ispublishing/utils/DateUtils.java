/*
 * Formats dates as UTC text with milliseconds and a literal Z, through one static formatter that
 * any thread can use because DateTimeFormatter is immutable.
 */
package com.vmware.vcde.ispublishing.utils;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Date text of the Atom feed.
 */
public class DateUtils {

   /**
    * The zone is required because an Instant has no date fields to fill the pattern; without it,
    * format throws.
    */
   private static final DateTimeFormatter XSD_DATE_TIME =
         DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

   /**
    * @return the date as xsd:dateTime text in UTC, e.g. 2024-05-01T12:30:00.000Z
    */
   public static String formatXsdDateTime(Date date) {
      return XSD_DATE_TIME.format(date.toInstant());
   }
}
