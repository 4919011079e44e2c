package com.vmware.vcde.pullprovider.feed;

import com.vmware.vcde.ispublishing.utils.DateUtils;
import com.vmware.vcde.ispublishing.utils.XmlUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

/**
 * 
 * AtomFeed represents an object that wraps the xml presentation of an atom
 * feed. Within the feed, several objects can be contained, each represented as
 * a {@link AtomFeedEntry}
 * 
 */
public class AtomFeed {

   /**
    * XML header template, which includes the xml version information and the
    * xsd information.
    * 
    * @see XML_FOOTER_TEMPLATE
    */
   private static final String XML_HEADER_TEMPLATE =
         "<?xml version='1.0' encoding='utf-8'?>"
         + "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:qs='urn:vmware:queryservice'>"
         + "<title>%s</title><id>%s</id>" + "<updated>%s</updated>"
         + "<qs:generation>%d</qs:generation>";

   /**
    * XML footer template, which closes the document.
    * 
    * @see XML_HEADER_TEMPLATE
    */
   private static final String XML_FOOTER_TEMPLATE = "</feed>";

   /**
    * A collection of all the entries currently in the feed
    */
   private final Map<String, AtomFeedEntry> entries;

   /**
    * The resource id of the provider that this feed was generated for, must not
    * be empty
    */
   private final String providerId;

   /**
    * The title of the feed
    */
   private String title;

   /**
    * The date this feed was updated last. This field is updated automatically
    * whenever a new item is added to the feed
    */
   private Date updated;

   /**
    * The latest generation of this feed. This field is updated automatically
    * whenever a new item is added to the feed.
    */
   private long generation;

   /**
    * Creates a new instance of a feed. The id of the provider that this feed is
    * generated is required to be provided.
    * 
    * @param providerId
    *           The id of the provider, this can be the id of the provider
    *           published on inventory service or general component id
    * @throws IllegalArgumentException
    *            when the <code>providerId</code> is null or empty
    */
   public AtomFeed(String providerId) {

      // Both the feed id and the default title are derived from this value, so an empty one is
      // rejected here rather than producing a feed with a blank id.
      if (StringUtils.isEmpty(providerId)) {
         throw new IllegalArgumentException("'providerId' cannot be null nor empty");
      }
      this.providerId = providerId;
      this.entries = new LinkedHashMap<String, AtomFeedEntry>();
      // Default title is the provider id plus a suffix, e.g. "p1" gives "p1 feed". A new feed
      // starts with generation 0 and a null updated date until an entry or a setter sets them.
      this.title = new StringBuilder(providerId).append(" feed").toString();
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getProviderId() {
      return providerId;
   }

   public Date getUpdated() {
      return updated;
   }

   /**
    * Since the entry's updated date will be used to filter entries, this field
    * is usually used internally during the feed population. Nonetheless, users
    * can use this field to custom filters within their own implementation
    * 
    * @param updated
    *           the new value of {@link updated}
    */
   public void setUpdated(Date updated) {
      this.updated = updated;
   }

   public long getGeneration() {
      return generation;
   }

   public void setGeneration(long generation) {
      // Only negatives are rejected; zero is accepted.
      if (generation < 0) {
         throw new IllegalArgumentException("Generation number must be positive");
      }
      this.generation = generation;
   }

   /**
    * Get a read-only flag indicates whether the feed contains an entry with
    * given QSID
    * 
    * @param qsId
    *           The QSID of the entry
    * @return True if there is such an entry, otherwise false.
    */
   public boolean containsEntry(String qsId) {

      // The assert runs only with assertions enabled. Otherwise a null id reaches the map lookup,
      // which just reports false.
      assert qsId != null;
      return this.entries.containsKey(qsId);

   }

   /**
    * Get the entries of this feed
    * 
    * @return A {@link Collection} view of the entries, which are added by
    *         {@link addEntry()} and removed by {@link removeEntries()}
    */
   public Collection<AtomFeedEntry> getEntries() {

      // This is a live view of the map, in insertion order. Removing through it changes the feed.
      return entries.values();
   }

   /**
    * Add new entry to this feed every entry represent a changed object
    * 
    * @param entry
    *           The new AtomFeed entry
    */
   public void addEntry(AtomFeedEntry entry) {

      // Entries are keyed by QSID, so there is at most one entry per object in the feed.
      AtomFeedEntry existingEntry = this.entries.get(entry.getQsId());
      // An entry replaces an existing one only if its updated time is strictly later. An equal or
      // older time keeps the current entry and leaves the feed's generation and date untouched.
      if (existingEntry != null && !existingEntry.getUpdated().before(entry.getUpdated())) {
         // Do not put entry to this feed since the updated time of the entry
         // to be added is not after that of the one in this feed
         return;
      }

      // Replacing an existing key keeps its original position in the map, so output order reflects
      // first insertion, not the latest update.
      entries.put(entry.getQsId(), entry);
      // The feed generation and updated date only ever move forward. A replacement carrying a
      // lower generation does not lower the feed's value.
      if (this.generation < entry.getGeneration()) {
         this.generation = entry.getGeneration();
      }
      if (this.updated == null || this.updated.before(entry.getUpdated())) {
         this.updated = entry.getUpdated();
      }
   }

   public int removeEntries(Set<String> toBeRemoved) {

      // Returns without touching the caller's set when there is nothing to remove or the feed is
      // empty.
      if (toBeRemoved == null || toBeRemoved.isEmpty() || entries.isEmpty()) {
         return 0;
      }

      int nRemoved = 0;
      HashSet<String> removedEntries = new HashSet<String>();
      for (String qsId : toBeRemoved) {
         if (this.entries.remove(qsId) != null) {
            removedEntries.add(qsId);
            nRemoved++;
         }
      }

      if (!removedEntries.isEmpty()) {
         // The caller's set is modified: ids that were found are taken out, leaving only ids that
         // had no entry in this feed.
         toBeRemoved.removeAll(removedEntries);
      }
      return nRemoved;
   }

   public int getSize() {
      return this.entries.size();
   }

   /**
    * Generate the document form representation of current atom feed
    * 
    * @return The un-parsed {@link Document} form of the feed.
    * @throws Exception
    *            Parsing the document failed
    */
   public Document toXml() throws Exception {

      // The XML is built as text and then parsed. Titles and ids are escaped, so only an entry's
      // N2R URL given unescaped can break well-formedness and make this throw.
      return XmlUtils.stringToDocument(this.toString());
   }

   @Override
   public String toString() {

      StringBuilder xmlString = new StringBuilder();

      // Generate headers
      xmlString.append(String.format(XML_HEADER_TEMPLATE, StringEscapeUtils.escapeXml(this.title),
            StringEscapeUtils.escapeXml(this.providerId), DateUtils.formatXsdDateTime(updated), generation));

      // Populate each entry
      for (AtomFeedEntry entry : this.entries.values()) {

         // Each entry writes its own complete entry element; the header opens the feed element and
         // the footer closes it.
         xmlString.append(entry.toString());
      }

      // Footer
      xmlString.append(XML_FOOTER_TEMPLATE);

      return xmlString.toString();

   }

}
