/*
 * Stores and queries dirty markers through Hibernate, opening a new session for every call.
 * Queries go through read, which closes the session once the result is built. Changes go through
 * write, which commits one transaction or rolls it back and rethrows on a runtime exception.
 * Markers are ordered and paged by generation number, so a caller pages forward by passing the
 * last generation it saw. The only state is the session factory, which must be set before any
 * call.
 */
package com.vmware.vcde.ispublishing.persist;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Required;

/**
 * Keeps the dirty markers in the table dirty_markers of the session factory's database. Each write
 * commits its own transaction, so the post-commit listeners see it.
 */
public class DirtyMarkerDaoImpl implements DirtyMarkerDao {

   /**
    * Set once through the required setter; every method dereferences it.
    */
   private SessionFactory sessionFactory;

   @Required
   public void setSessionFactory(SessionFactory sessionFactory) {
      this.sessionFactory = sessionFactory;
   }

   /**
    * Runs the work without a transaction; once the session closes, the returned entities are
    * detached from it.
    */
   private <T> T read(Function<Session, T> work) {
      try (Session session = sessionFactory.openSession()) {
         return work.apply(session);
      }
   }

   private void write(Consumer<Session> work) {
      try (Session session = sessionFactory.openSession()) {
         Transaction transaction = session.beginTransaction();
         try {
            work.accept(session);
            transaction.commit();
         } catch (RuntimeException e) {
            // Rolling back before rethrowing leaves none of the batch stored: if the third of
            // three saves fails, the first two are undone as well.
            transaction.rollback();
            throw e;
         }
      }
   }

   @Override
   public List<DirtyMarkerModel> getDirtyMarkers(long generation, int limit) {
      // Returns at most limit markers strictly after the given generation, lowest first; for
      // generations 3, 5 and 8, generation 3 and limit 1 give only the marker 5.
      return read(session -> session.createQuery("from DirtyMarkerEntity where generationNumber > :generation"
            + " order by generationNumber", DirtyMarkerModel.class)
            .setParameter("generation", generation).setMaxResults(limit).list());
   }

   @Override
   public List<DirtyMarkerModel> getDirtyMarkersNeedPermission(int limit) {
      // Unlike the other page query, this one has no starting generation and always returns the
      // lowest pending markers first.
      return read(session -> session.createQuery("from DirtyMarkerEntity where permissionAssigned = false"
            + " order by generationNumber", DirtyMarkerModel.class).setMaxResults(limit).list());
   }

   @Override
   public Date getLatestTimestamp() {
      // Gives null on an empty table, because max over no rows is null.
      return read(session -> session.createQuery("select max(timestamp) from DirtyMarkerEntity", Date.class)
            .uniqueResult());
   }

   @Override
   public long getMinGeneration() {
      return generation("min");
   }

   @Override
   public long getMaxGeneration() {
      return generation("max");
   }

   /** @return the smallest or largest generation, 0 for an empty table */
   private long generation(String function) {
      // The function name is concatenated into the HQL; the only values passed are "min" and
      // "max".
      Long generation = read(session -> session.createQuery("select " + function
            + "(generationNumber) from DirtyMarkerEntity", Long.class).uniqueResult());
      return generation == null ? 0 : generation;
   }

   @Override
   public boolean isGenerationValid(long generation) {
      // One row comes back even for an empty table, with both columns null. For markers 4 to 9,
      // generation 9 is valid and 10 is not.
      Object[] range = read(session -> session.createQuery("select min(generationNumber), max(generationNumber)"
            + " from DirtyMarkerEntity", Object[].class).uniqueResult());
      // On an empty table no generation lies between the smallest and the largest marker
      return range[0] != null && (Long) range[0] <= generation && generation <= (Long) range[1];
   }

   @Override
   public void insert(DirtyMarkerModel dirtyMarker) {
      insert(Collections.singletonList(dirtyMarker));
   }

   @Override
   public void insert(Collection<DirtyMarkerModel> dirtyMarkers) {
      // All markers are saved in one transaction, and each save lets the database assign the
      // marker's generation number.
      write(session -> dirtyMarkers.forEach(session::save));
   }

   @Override
   public void update(Collection<DirtyMarkerModel> dirtyMarkers) {
      write(session -> dirtyMarkers.forEach(session::update));
   }

   @Override
   public byte[] getOpaqueData(long generationNum) {
      // Gives null when no marker has the generation.
      return read(session -> session.createQuery("select opaqueData from DirtyMarkerEntity"
            + " where generationNumber = :generation", byte[].class)
            .setParameter("generation", generationNum).uniqueResult());
   }

   @Override
   public Class<?> getModelClass() {
      // Gives the mapped entity class, while the queries above use the model interface as their
      // result type.
      return DirtyMarkerEntity.class;
   }

   @Override
   public void deleteRecordsOlderThanDate(Date dateTime) {
      // The bulk delete runs inside write's transaction so it commits; markers stamped exactly at
      // dateTime are kept.
      write(session -> session.createQuery("delete from DirtyMarkerEntity where timestamp < :dateTime")
            .setParameter("dateTime", dateTime).executeUpdate());
   }
}
