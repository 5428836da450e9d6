/*
 * Models a database-backed group of folio parts that belongs to one folio. Its parts and its
 * owning folio are loaded lazily from the database on first access. Each load is guarded by an
 * AtomicBoolean that also serves as the lock for that load, while other state uses the read/write
 * locks inherited from ContentImpl. Updates from descriptors need a valid modification key and
 * mark the object unpersisted, and server-version changes are sent through the changed signal
 * after the write lock is released. persist saves the section itself, then each part outside the
 * lock, and sections sort by the lowest article index among their parts.
 */
package com.apple.fashion.model;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.model.vo.SectionDescriptor;
import com.apple.fashion.model.vo.SectionInstallationDescriptor;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.signal.collection.SignalingHashMap;
import com.apple.fashion.signal.collection.SignalingMap;
import com.apple.fashion.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A Section is a logical grouping of FolioParts. A section has a name.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section> {
   /**
    * Shared by every section and created on the first getDao call from the injected
    * PersistenceManager, so that static field must be injected before then.
    */
   static Dao<Section, String> _dao = null;
   /**
    * Stays false until the parts have been read from the database; the descriptor constructor sets
    * it true, so a new section never queries.
    */
   private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false); //Synchronized on while the parts are loaded from the database
   /**
    * Maps each part id to its part, holding both articles and other folio parts, and is filled by
    * addPart and by the lazy load.
    */
   private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
   /**
    * A value of -1 means no article has been seen yet; otherwise it holds the smallest Article
    * index added or loaded, and it only ever decreases, since removePart leaves it as it is.
    */
   private int _lowestArticleIndex = -1;

   public static Dao<Section, String> getDao() throws SQLException {
      if (_dao == null) {
         _dao = _persistenceManager.createDao(Section.class);
      }
      return _dao;
   }

   /**
    * Used by the injection adapter's get(); both lazy-load flags stay false, so parts and folio
    * come from the database on first access.
    */
   Section() {}

   Section(SectionDescriptor def, Folio folio) {
      super(NEW_INSTANCE);
      _folio = folio;
      _name = def.name;
      _currentServerVersion = def.serverVersion;
      _haveLoadedParts.set(true); //This is a brand new object so there is nothing to load.
      _haveLoadedFolio.set(true); //This is a brand new object so there is nothing to load.
   }

   @Override
   public void postConstruct() {
      addToCache(Section.class);
      super.postConstruct();
   }

   /**
    * The part replaces any existing part with the same id. For example, an Article with index 3
    * lowers a lowest index of 5 to 3, while index 7 leaves it at 5.
    */
   void addPart(FolioPart<?> part) {
      _writeLock.lock();
      try {
         // Going through _getPartsMap runs any pending database load first, so that load cannot
         // happen later, after this part is already present.
         _getPartsMap().put(part.getId(), part);
         if (part instanceof Article) {
            int partIndex = ((Article) part).getIndex();
            if (_lowestArticleIndex == -1 || partIndex < _lowestArticleIndex) {
               _lowestArticleIndex = partIndex;
            }
         }
      }
      finally {
         _writeLock.unlock();
      }
   }

   /**
    * Returns true only when a part with the same id was present, and the lowest article index is
    * not recomputed.
    */
   boolean removePart(FolioPart<?> part) {
      _writeLock.lock();
      try {
         return (_getPartsMap().remove(part.getId()) != null);
      }
      finally {
         _writeLock.unlock();
      }
   }

   /**
    * Only the server version can change, and a different name throws IllegalArgumentException. The
    * method returns false when nothing changed; otherwise it marks the section unpersisted, adds
    * the calculated-property changes and returns true.
    */
   public boolean updateWith(ModificationKey key, SectionDescriptor def) {
      boolean dirty = false;

      if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      _writeLock.lock();
      List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
      // This is captured before any field changes, so that getCalculatedChanges can compare
      // against the values from before the update.
      Queue<Object> oldVals = getCalculatedPropertyValues();
      try {
         // name
         if (!_name.equals(def.name)) {
            throw new IllegalArgumentException("A Section cannot be updated with an SectionDescriptor that has a different name");
         }

         // current version
         if ((def.serverVersion != null) && (_currentServerVersion != def.serverVersion)) {
            changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, def.serverVersion));
            _currentServerVersion = def.serverVersion;
         }

         // The finally block still runs on this early return, and with an empty change list no
         // signal is dispatched.
         if (changes.isEmpty()) return dirty;

         _persisted.set(false);
         changes.addAll(getCalculatedChanges(oldVals));
         return true;
      }
      finally {
         _writeLock.unlock();
         // The changes are dispatched only after the write lock is released, so listeners run
         // without holding it.
         if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
         }
      }
   }

   /**
    * updateWith runs first, with its own lock and signal. The installed version, local storage id
    * and installed flag are then copied when the descriptor sets them. Changes to these three
    * fields mark the section unpersisted but dispatch no signal, and the method returns true if
    * anything changed.
    */
   public boolean updateInstallationWith(ModificationKey key, SectionInstallationDescriptor def) {
      boolean dirty = true;

      if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      if (def == null) throw new IllegalArgumentException("Input parameter can not be null");

      dirty = updateWith(key, def);
      _writeLock.lock();
      try {
         // installed version
         if ((def.installedVersion != null) && (_installedVersion != def.installedVersion)) {
            _installedVersion = def.installedVersion;
            _persisted.set(false);
            dirty = true;
         }

         // localStorageId
         if ((def.localStorageId != null) && (_localStorageId != def.localStorageId)) {
            _localStorageId = def.localStorageId;
            _persisted.set(false);
            dirty = true;
         }

         // isInstalled
         if ((def.isInstalled != null) && (_isInstalled != def.isInstalled)) {
            _isInstalled = def.isInstalled;
            _persisted.set(false);
            dirty = true;
         }
      }
      finally {
         _writeLock.unlock();
      }

      return dirty;
   }

   /**
    * Copies the name, versions, installed flag and storage id while holding the read lock, and
    * throws IllegalArgumentException if the name is null.
    */
   public SectionInstallationDescriptor createSectionInstallationDescriptor() {
      SectionInstallationDescriptor descriptor;
      _readLock.lock();
      try {
         if (_name == null) throw new IllegalArgumentException("Invalid section becasue it's name is null");

         descriptor = new SectionInstallationDescriptor();
         descriptor.name = _name;
         descriptor.serverVersion = _currentServerVersion;
         descriptor.installedVersion = _installedVersion;
         descriptor.isInstalled = _isInstalled;
         descriptor.localStorageId = _localStorageId;
         return descriptor;
      }
      finally {
         _readLock.unlock();
      }
   }

   //Getters
   public String getName() {
      _readLock.lock();
      try {
         return _name;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * Returns the live backing map, not a copy, after triggering the lazy load.
    */
   public SignalingMap<String, FolioPart<?>> getPartsMap() {
      return _getPartsMap();
   }

   // Handles deferred loading of the parts from the database
   private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
      // Only the first thread to get here queries the database; the others find the flag already set
      synchronized (_haveLoadedParts) {
         // getAndSet sets the flag before the query runs, so a failed load is not retried, and the
         // map keeps whatever was added before the failure.
         if (!_haveLoadedParts.getAndSet(true)) {
            try {
               // Articles are matched on both this section and its folio, so the folio is loaded
               // first.
               List<Article> articles = Article.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", _getFolio()).query();
               for (Article article : articles) {
                  _partsMap.put(article.getId(), article);
                  if (_lowestArticleIndex == -1 || article.getIndex() < _lowestArticleIndex) {
                     _lowestArticleIndex = article.getIndex();
                  }
               }

               List<OtherFolioPart> otherFolioParts = OtherFolioPart.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", _getFolio()).query();
               for (OtherFolioPart otherFolioPart : otherFolioParts) {
                  _partsMap.put(otherFolioPart.getId(), otherFolioPart);
               }
            }
            catch (SQLException e) {
               // The error is only logged, so callers see a map that may be empty or incomplete.
               DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
         }
      }
      _readLock.lock();
      try {
         return _partsMap;
      }
      finally {
         _readLock.unlock();
      }
   }

   @Override
   public long getDownloadSize() {
      // The parts are fetched before the read lock is taken. An empty section sums to 0.
      Collection<FolioPart<?>> parts = _getPartsMap().values();
      long sectionDownloadSize = 0L;

      _readLock.lock();
      try {
         for (FolioPart<?> part : parts) {
            sectionDownloadSize += part.getDownloadSize();
         }
      }
      finally {
         _readLock.unlock();
      }

      return sectionDownloadSize;
   }

   public Folio getFolio() {
      return _getFolio();
   }

   /**
    * The first call replaces _folio with the row read by id, using the local storage id of the
    * current reference. A SQLException keeps the old reference, and a missing row leaves _folio
    * null. New sections set the flag in the constructor, so their folio is kept as given.
    */
   protected Folio _getFolio() {
      // Only the first thread to get here queries the database; the others find the flag already set
      synchronized (_haveLoadedFolio) {
         if (!_haveLoadedFolio.getAndSet(true)) {
            try {
               _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
            }
            catch (SQLException e) {
               DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
            }
         }
      }
      _readLock.lock();
      try {
         return _folio;
      }
      finally {
         _readLock.unlock();
      }
   }

   //Setters
   public void associateFolio(Folio folio) {
      // The load flag is not changed here, so if it is still false, the next _getFolio reloads the
      // folio by the local storage id of this one.
      _folio = folio;
   }

   @Override
   public boolean canUpdate() {
      _readLock.lock();
      try {
         // Returns false when state-changing operations are not allowed or when no part can
         // update, including when the section has no parts.
         if (isNewStateChangingOperationAllowed()) { //If we are involving a state changing operation, we must check this flag
            Collection<FolioPart<?>> parts = _getPartsMap().values();
            for (FolioPart<?> part : parts) {
               if (part.canUpdate()) {
                  return true;
               }
            }
         }

         return false;
      }
      finally {
         _readLock.unlock();
      }
   }

   @Override
   public boolean validateKey(ModificationKey key) {
      _readLock.lock();
      try {
         // A key is accepted if either this section or its folio accepts it, and false is returned
         // only when both reject it.
         if (!(super.validateKey(key)) && !_getFolio().validateKey(key)) {
            return false;
         }
         else {
            return true;
         }
      }
      finally {
         _readLock.unlock();
      }
   }

   @Override
   public int compareTo(Section anotherSection) {
      // Sections that have an article index sort first, ordered by that index: indexes 2 and 5
      // give -1, and 5 and 2 give 1. Two sections with no index compare equal. The lazy part load
      // is not triggered here, so sections whose parts are not yet loaded may still have -1.
      if (_lowestArticleIndex > -1 && anotherSection._lowestArticleIndex > -1) {
         if (_lowestArticleIndex < anotherSection._lowestArticleIndex) {
            return -1;
         }
         else if (_lowestArticleIndex > anotherSection._lowestArticleIndex) {
            return 1;
         }
         else {
            return 0;
         }
      }
      else if (_lowestArticleIndex > -1) {
         //Only we have a lowest index.  We should come first
         return -1;
      }
      else if (anotherSection._lowestArticleIndex > -1) {
         //Only the other section has a lowest index.  They should come first
         return 1;
      }
      else {
         //Neither have a lowest index, so they are even in priority
         return 0;
      }
   }

   @Override
   protected Dao<Section, String> getInternalDao() throws SQLException {
      return getDao();
   }

   @Override
   public void persist() throws SQLException {
      // The read lock covers saving the section and copying the part list. If any part's persist
      // throws, the loop stops and later parts are not saved.
      _readLock.lock();
      ArrayList<FolioPart<?>> values;
      try {
         super.persist();
         //Make a (shallow) copy of the values list
         values = new ArrayList<FolioPart<?>>(_getPartsMap().size());
         values.addAll(_getPartsMap().values());
      }
      finally {
         _readLock.unlock();
      }

      //Do NOT lock while we persist the FolioParts
      for (FolioPart<?> part : values) {
         part.persist();
      }
   }

   @Override
   public String toString() {
      return "[Section " + getName() + "]";
   }

   //Persistable fields
   @DatabaseField(columnName = "name", uniqueCombo = true)
   private String _name = null;

   @DatabaseField(columnName = "landscapePreview")
   private String _landscapePreview = null;
   @DatabaseField(columnName = "portraitPreview")
   private String _portraitPreview = null;
   /**
    * This static field is set by Section$$StaticInjection and must be set before getDao is first
    * called.
    */
   @Inject
   static PersistenceManager _persistenceManager;

   /**
    * Same pattern as the parts flag: false until the first _getFolio call reloads the folio.
    */
   private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false); //Synchronized on while the folio is loaded from the database
   /**
    * Together with the name column, this forms a unique combination in the table, so one folio
    * cannot hold two sections with the same name.
    */
   @DatabaseField(columnName = "folioId", foreign = true, uniqueCombo = true)
   private Folio _folio = null;
}
