package com.vmware.vcde.pullprovider.feed;

import com.vmware.vcde.ispublishing.utils.DateUtils;
import com.vmware.vcde.ispublishing.utils.XmlUtils;

import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

/**
 * 
 * Instances of this class represent an object in an atom feed.
 * 
 */
public class AtomFeedEntry {

   /**
    * The type of change that this feed represents the object in this entry
    * changes
    * 
    */
   public static enum ChangeType {
      /**
       * The target object has been recently created
       */
      CREATE("create"),
      /**
       * The target object has been recently deleted
       */
      DELETE("delete"),
      /**
       * The target object's property/custom properties have been changed
       * recently.
       */
      EDIT("edit");

      /**
       * The lowercase form is what gets written into the changekind element.
       */
      private final String value;

      private ChangeType(String value) {
         this.value = value;
      }

      @Override
      public String toString() {
         return this.value;
      }

   }

   /**
    * XML header template, which opens the entry element and holds the entry's
    * fields.
    * 
    * @see XML_FOOTER_TEMPLATE
    */
   private static final String XML_HEADER_TEMPLATE =
         "<entry><title>%s</title><id>%s</id>" + "<updated>%s</updated>"
         + "<link href='%s'/>" + "<qs:changekind>%s</qs:changekind>"
         + "<qs:generation>%d</qs:generation>";

   /**
    * XML footer template, which closes the entry element.
    * 
    * @see XML_HEADER_TEMPLATE
    */
   private static final String XML_FOOTER_TEMPLATE = "</entry>";

   /**
    * The latest date that this entry was updated. {@link updated} is usually
    * used to filter out the latest changes on an object.
    */
   private final Date updated;

   /**
    * The xml representation of QsId's value. QSID contains the information of
    * the object's {@link ResourceId} and {@link BindingClass}
    */
   private final String qsid;

   /**
    * The latest N2R URL for this object, this URL contains information about
    * the object's {@link ResourceId}, the latest {@link Generation} of this
    * object and an opaque flag
    * 
    */
   private final String n2rUrl;

   /**
    * The latest generation number of this object
    */
   private final long generation;

   /**
    * The title of this entry, default value will be the QSID of the target
    * object
    */
   private String title;

   /**
    * The change type this entry represents.
    */
   private ChangeType changeType;

   /**
    * Creates instance of feed entry. The four argument are required to populate
    * all the necessary fields.
    * 
    * @param qsid
    *           The QSID of an object
    * @param n2rUrl
    *           The N2R URL of an object, which indicates where the binding
    *           data of this object can be found at, already escaped for XML
    * @param generation
    *           Generation of the object, which indicates whether the target
    *           object matches the bindings in the N2R URL.
    * @param updated
    *           the date when the target object was changed last time
    * @throws IllegalArgumentException
    *            when any of the four arguments are invalid.
    */
   public AtomFeedEntry(String qsid, String n2rUrl, long generation, Date updated) {

      // The QSID is the key used by the feed and also the default title, so it must be present.
      if (StringUtils.isEmpty(qsid)) {
         throw new IllegalArgumentException("'qsid' cannot be null nor empty");
      }

      if (StringUtils.isEmpty(n2rUrl)) {

         throw new IllegalArgumentException("'n2rUrl' cannot be null nor empty");
      }

      // Zero is allowed; only negative generations are rejected.
      if (generation < 0) {
         throw new IllegalArgumentException("'generation' must be a postive value");
      }

      if (updated == null) {
         throw new IllegalArgumentException("'updated' cannot be null");
      }

      this.qsid = qsid;
      this.n2rUrl = n2rUrl;
      this.generation = generation;
      // The date is copied on the way in and on the way out. The feed compares these dates to
      // decide replacements, so a caller mutating its own Date cannot change a stored entry.
      this.updated = (Date) updated.clone();

      // Default initial settings
      this.title = qsid;
      // Until the factory decides otherwise, an entry is reported as a create.
      this.changeType = ChangeType.CREATE;
   }

   public String getQsId() {
      return this.qsid;
   }

   public Date getUpdated() {
      return (Date) this.updated.clone();
   }

   public String getN2rUrl() {
      return this.n2rUrl;
   }

   public long getGeneration() {
      return this.generation;
   }

   public ChangeType getChangeType() {
      return this.changeType;
   }

   /**
    * Sets the change type that this entry represents
    * 
    * @param changeType
    *           The new change type.
    */
   public void setChangeType(ChangeType changeType) {
      this.changeType = changeType;
   }

   public String getTitle() {
      return title;
   }

   /**
    * Sets the title of this entry
    * 
    * @param title
    *           The new title string.
    */
   public void setTitle(String title) {
      this.title = title;
   }

   /**
    * Generate the document form representation of current atom feed entry
    * 
    * @return The un-parsed {@link Document} form of the feed entry.
    * @throws Exception
    *            Parsing the document failed
    */
   public Document toXml() throws Exception {

      return XmlUtils.stringToDocument(this.toString());
   }

   @Override
   public String toString() {
      StringBuilder xmlString = new StringBuilder();

      // Generate headers
      // The N2R URL is given already escaped (see the constructor); title and QSID are escaped here.
      xmlString.append(String.format(XML_HEADER_TEMPLATE,
            StringEscapeUtils.escapeXml(this.title), StringEscapeUtils.escapeXml(this.qsid),
            DateUtils.formatXsdDateTime(updated),
            this.n2rUrl, this.changeType.toString(), this.generation));

      // Footer
      xmlString.append(String.format(XML_FOOTER_TEMPLATE));

      return xmlString.toString();

   }
}
