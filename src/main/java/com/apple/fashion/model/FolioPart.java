package com.apple.fashion.model;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.model.vo.ArticleInstallationDescriptor;
import com.apple.fashion.model.vo.DownloadPriority;
import com.apple.fashion.utils.ModificationKey;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A downloadable piece of a folio (an Article or an OtherFolioPart). A part belongs to one folio
 * and to at most one of its sections, and its id is the key in the section's parts map.
 */
public abstract class FolioPart<T> extends ContentImpl<T> {
   /**
    * Looks the id up among the Article rows first, then among the OtherFolioPart rows. Null if it
    * is in neither.
    */
   public static FolioPart<?> queryForId(String localStorageId) throws SQLException {
      FolioPart<?> part = Article.getDao().queryForId(localStorageId);
      if (part == null) {
         part = OtherFolioPart.getDao().queryForId(localStorageId);
      }
      return part;
   }

   FolioPart() {}

   /**
    * A part built from a descriptor is not stored yet, so the lazy getters never query the
    * database for it. A missing size counts as 0 and a missing download priority as MEDIUM.
    */
   FolioPart(ArticleDescriptor def, Folio folio) {
      super(NEW_INSTANCE);
      _folio = folio;
      _id = def.id;
      _currentServerVersion = safeAssign(def.serverVersion);
      _downloadSize = (def.downloadSize != null) ? def.downloadSize : 0L;
      _uncompressedSize = (def.uncompressedSize != null) ? def.uncompressedSize : 0L;
      _md5 = def.md5;
      _downloadPriority = def.downloadPriority != null ? def.downloadPriority : DownloadPriority.MEDIUM;
      // Content that is already on disk (a side-loaded folio) names its own directory.
      _root = def.root;
      _haveLoadedFolio.set(true); //This is a brand new object so there is nothing to load.
      _haveLoadedSection.set(true); //This is a brand new object so there is nothing to load.
   }

   /**
    * Applies the non-null values of the descriptor that differ from the current ones and
    * dispatches one change list after the write lock is released. Returns true if anything
    * changed. The id is the part's identity and is not changed here.
    */
   public boolean updateWith(ModificationKey key, ArticleDescriptor def) {
      if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();

      _writeLock.lock();
      Queue<Object> oldVals = getCalculatedPropertyValues();
      try {
         updateFieldsWith(def, changes);

         if (changes.isEmpty()) return false;

         _persisted.set(false);
         changes.addAll(getCalculatedChanges(oldVals));
         return true;
      }
      finally {
         _writeLock.unlock();
         if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
         }
      }
   }

   /**
    * Called with the write lock held. Subclasses add their own fields after calling this.
    */
   protected void updateFieldsWith(ArticleDescriptor def, List<PropertyChange<T>> changes) {
      _currentServerVersion = take(changes, "currentServerVersion", _currentServerVersion, def.serverVersion);
      _downloadSize = take(changes, "downloadSize", _downloadSize, def.downloadSize);
      _uncompressedSize = take(changes, "uncompressedSize", _uncompressedSize, def.uncompressedSize);
      _md5 = take(changes, "md5", _md5, def.md5);
      _downloadPriority = take(changes, "downloadPriority", _downloadPriority, def.downloadPriority);
   }

   /**
    * Returns newValue when it is non-null and differs from oldValue, recording the change when
    * changes is not null; otherwise returns oldValue.
    */
   protected <V> V take(List<PropertyChange<T>> changes, String propertyName, V oldValue, V newValue) {
      if (newValue == null || newValue.equals(oldValue)) {
         return oldValue;
      }
      if (changes != null) {
         changes.add(new PropertyChange<T>(this, propertyName, oldValue, newValue));
      }
      return newValue;
   }

   /**
    * Describes this part so that an equal part can be built from it. With
    * includeInstallation false the installation fields stay null, so the part built from it is a
    * new, not yet installed one.
    */
   public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallation) {
      ArticleInstallationDescriptor aid = new ArticleInstallationDescriptor();
      _readLock.lock();
      try {
         fillDescriptor(aid);
         if (includeInstallation) {
            aid.isInstalled = _isInstalled;
            aid.installedVersion = _installedVersion;
            aid.localStorageId = _localStorageId;
            aid.root = _root;
         }
         return aid;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * Called with the read lock held. Subclasses add their own fields after calling this.
    */
   protected void fillDescriptor(ArticleDescriptor def) {
      def.id = _id;
      def.serverVersion = _currentServerVersion;
      def.downloadSize = _downloadSize;
      def.uncompressedSize = _uncompressedSize;
      def.md5 = _md5;
      def.downloadPriority = _downloadPriority;
      Section section = _getSection();
      def.section = (section != null) ? section.getName() : null;
   }

   //Getters
   public String getId() {
      _readLock.lock();
      try {
         return _id;
      }
      finally {
         _readLock.unlock();
      }
   }

   @Override
   public long getDownloadSize() {
      _readLock.lock();
      try {
         return _downloadSize;
      }
      finally {
         _readLock.unlock();
      }
   }

   public DownloadPriority getDownloadPriority() {
      _readLock.lock();
      try {
         return _downloadPriority;
      }
      finally {
         _readLock.unlock();
      }
   }

   public Folio getFolio() {
      return _getFolio();
   }

   public Section getSection() {
      return _getSection();
   }

   /**
    * On first use a stored part replaces its id-only folio with the row of that id. On an
    * exception the old reference is kept.
    */
   protected Folio _getFolio() {
      synchronized (_haveLoadedFolio) {
         if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
            _folio = queryForRow(_folio, "folio");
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

   /**
    * As _getFolio, for the section. Null for a part in no section.
    */
   protected Section _getSection() {
      synchronized (_haveLoadedSection) {
         if (!_haveLoadedSection.getAndSet(true) && _section != null) {
            _section = queryForRow(_section, "section");
         }
      }
      _readLock.lock();
      try {
         return _section;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * The stored row with the id of the given id-only reference. On an exception the reference is
    * kept.
    */
   private static <C extends ContentImpl<C>> C queryForRow(C reference, String name) {
      try {
         return reference.getInternalDao().queryForId(reference.getLocalStorageId());
      }
      catch (SQLException e) {
         DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting %s, %sId = %s", name, name, reference.getLocalStorageId());
         return reference;
      }
   }

   //Setters
   public void associateFolio(Folio folio) {
      Folio oldFolio = _getFolio();
      _writeLock.lock();
      try {
         if (oldFolio != folio) {
            _folio = folio;
            _persisted.set(false);
         }
      }
      finally {
         _writeLock.unlock();
      }
   }

   /**
    * Moves the part to the given section. With addToSection the part is also put in the
    * section's parts map (and taken out of the map of the section it leaves); listeners of those
    * maps, such as the folio, follow the move.
    */
   public void associateSection(Section section, boolean addToSection) {
      Section oldSection = _getSection();
      _writeLock.lock();
      try {
         if (oldSection != section) {
            _section = section;
            _persisted.set(false);
         }
      }
      finally {
         _writeLock.unlock();
      }

      if (addToSection) {
         if (oldSection != null && oldSection != section) {
            oldSection.removePart(this);
         }
         if (section != null) {
            section.addPart(this);
         }
      }
   }

   /**
    * Takes the part out of its section and folio. The row is kept, with no section or folio, so
    * a section or folio loaded later no longer finds it; persist() writes that. The folio is
    * cleared first, so when the section's map signals the removal the folio drops the part too.
    */
   public void orphan() {
      Section section = _getSection();
      _getFolio(); // Consumes the lazy load, so the cleared folio is not loaded again.
      _writeLock.lock();
      try {
         _section = null;
         _folio = null;
         _persisted.set(false);
      }
      finally {
         _writeLock.unlock();
      }

      if (section != null) {
         section.removePart(this);
      }
   }

   /**
    * The part's own key, or any key its section or folio accepts.
    */
   @Override
   public boolean validateKey(ModificationKey key) {
      if (super.validateKey(key)) {
         return true;
      }
      Section section = _getSection();
      if (section != null && section.validateKey(key)) {
         return true;
      }
      Folio folio = _getFolio();
      return folio != null && folio.validateKey(key);
   }

   private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false); //Synchronized on while the folio is loaded from the database
   private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false); //Synchronized on while the section is loaded from the database

   //Persistable fields
   @DatabaseField(columnName = "id")
   protected String _id = null;

   @DatabaseField(columnName = "folioId", foreign = true)
   protected Folio _folio = null;

   @DatabaseField(columnName = "section", foreign = true)
   protected Section _section = null;

   @DatabaseField(columnName = "downloadSize")
   protected long _downloadSize = 0L;

   @DatabaseField(columnName = "uncompressedSize")
   protected long _uncompressedSize = 0L;

   @DatabaseField(columnName = "md5")
   protected String _md5 = null;

   @DatabaseField(columnName = "downloadPriority")
   protected DownloadPriority _downloadPriority = DownloadPriority.MEDIUM;
}
