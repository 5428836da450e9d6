package com.apple.fashion.model;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.BaseFolioDownload;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.model.vo.SectionDescriptor;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.signal.ChangeSignalMessage;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.signal.collection.SignalingArrayList;
import com.apple.fashion.signal.collection.SignalingHashMap;
import com.apple.fashion.signal.collection.SignalingMap;
import com.apple.fashion.utils.ModificationKey;
import com.apple.fashion.utils.Version;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A Folio is one issue of a publication: its store and entitlement details, its sections and the
 * parts (articles and other parts) they hold, and the reader's position in it.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio> {
   /**
    * Shared by all folios; getDao() creates it on the first call and returns the same instance
    * afterwards.
    */
   static Dao<Folio, String> _dao = null;

   @Inject
   static PersistenceManager _persistenceManager;

   /**
    * The library model's key is accepted as well as the folio's own, so library operations can
    * update folios.
    */
   @Inject
   LibraryModel _libraryModel;

   /**
    * Builds the sections and parts named by descriptors. Set by the constructor for a new folio
    * and by injection for a stored one.
    */
   @Inject
   FolioFactory _folioFactory;

   private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

   /**
    * Sections by name, parts by id, and the articles in reading order. All three are changed only
    * while holding _partsLock.
    */
   private final Object _partsLock = new Object();
   private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
   private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
   private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
   private final AtomicBoolean _haveLoadedSections = new AtomicBoolean(false); //Synchronized on while the sections are loaded from the database
   private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false); //Synchronized on while the parts are loaded from the database

   /**
    * Set by the folio view while it scales HTML articles to fill the screen (the view size); not
    * stored.
    */
   private Dimension _scaleHtmlArticlesToFillDimension = null;

   /**
    * Parts that a section gains or loses (a SectionUpdate swapping parts, a part moved between
    * sections) are followed here, so the folio's parts and articles stay in step with its sections.
    */
   private final Signal.Handler<List<FolioPart<?>>> _sectionPartsAddedHandler = new Signal.Handler<List<FolioPart<?>>>() {
      @Override
      public void onDispatch(List<FolioPart<?>> parts) {
         for (FolioPart<?> part : parts) {
            addPartToFolio(part);
         }
      }
   };

   private final Signal.Handler<List<FolioPart<?>>> _sectionPartsRemovedHandler = new Signal.Handler<List<FolioPart<?>>>() {
      @Override
      public void onDispatch(List<FolioPart<?>> parts) {
         for (FolioPart<?> part : parts) {
            // A part that only moved to another section of this folio stays; an orphaned one has
            // no folio any more.
            if (part.getFolio() != Folio.this) {
               removePartFromFolio(part);
            }
         }
      }
   };

   /**
    * Needs the static _persistenceManager to have been injected before the first call.
    */
   public static Dao<Folio, String> getDao() throws SQLException {
      if (_dao == null) {
         _dao = _persistenceManager.createDao(Folio.class);
      }
      return _dao;
   }

   Folio() {}

   /**
    * A folio built from a descriptor is not stored yet, so nothing is loaded for it from the
    * database. Its sections and parts are built from the descriptor's section and article lists.
    */
   Folio(FolioDescriptor fd, FolioFactory folioFactory) {
      super(NEW_INSTANCE);
      _folioFactory = folioFactory;
      _haveLoadedSections.set(true); //This is a brand new object so there is nothing to load.
      _haveLoadedParts.set(true); //This is a brand new object so there is nothing to load.

      _id = fd.id;
      updateFieldsWith(fd, new ArrayList<PropertyChange<Folio>>());
      // Content that is already on disk (a side-loaded folio) names its own directory.
      if (fd.root != null) {
         _root = fd.root;
      }

      updatePartsWith(modificationKey, fd);
   }

   @Override
   public void postConstruct() {
      addToCache(Folio.class);
      super.postConstruct();
      _scrollPositionChangedSignal = _signalFactory.createSignal();
   }

   /**
    * Applies the descriptor's non-null values that differ from the current ones and dispatches
    * one change list after the write lock is released. Then the descriptor's sections and articles
    * are merged in: known ones are updated, new ones are built. A non-empty section or article
    * list is the complete list, so sections or parts it leaves out are marked for deletion
    * (server version -1). Returns true if anything changed.
    */
   public boolean updateWith(ModificationKey key, FolioDescriptor fd) {
      if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();

      _writeLock.lock();
      Queue<Object> oldVals = getCalculatedPropertyValues();
      boolean wasRightBinding = _isRightBinding;
      try {
         updateFieldsWith(fd, changes);

         if (!changes.isEmpty()) {
            _persisted.set(false);
            changes.addAll(getCalculatedChanges(oldVals));
         }
      }
      finally {
         _writeLock.unlock();
         if (wasRightBinding != isRightBinding()) {
            reorderArticles();
         }
         // Listeners run after the write lock is released, and only when something changed.
         if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
         }
      }

      boolean partsChanged = updatePartsWith(key, fd);

      return !changes.isEmpty() || partsChanged;
   }

   /**
    * Called with the write lock held (or from the constructor). The id is the folio's identity
    * and is not changed here.
    */
   private void updateFieldsWith(FolioDescriptor fd, List<PropertyChange<Folio>> changes) {
      _currentServerVersion = update(changes, "currentServerVersion", _currentServerVersion, fd.serverVersion);
      _downloadSize = update(changes, "downloadSize", _downloadSize, fd.downloadSize);
      _productId = update(changes, "productId", _productId, fd.productId);
      _issueId = update(changes, "issueId", _issueId, fd.issueId);
      _magazineTitle = update(changes, "magazineTitle", _magazineTitle, fd.magazineTitle);
      _folioNumber = update(changes, "folioNumber", _folioNumber, fd.folioNumber);
      _description = update(changes, "description", _description, fd.description);
      _storeDescription = update(changes, "storeDescription", _storeDescription, fd.storeDescription);
      _filter = update(changes, "filter", _filter, fd.filter);
      _subpath = update(changes, "subpath", _subpath, fd.subpath);
      _date = update(changes, "date", _date, fd.date);
      _isFree = update(changes, "isFree", _isFree, fd.isFree);
      _entitlementType = update(changes, "entitlementType", _entitlementType, fd.entitlementType);
      _subscriberId = update(changes, "subscriberId", _subscriberId, fd.subscriberId);
      _subscriberType = update(changes, "subscriberType", _subscriberType, fd.subscriberType);
      _price = update(changes, "price", _price, fd.price);
      _priceAmountMicros = update(changes, "priceAmountMicros", _priceAmountMicros, fd.priceAmountMicros);
      _priceCurrencyCode = update(changes, "priceCurrencyCode", _priceCurrencyCode, fd.priceCurrencyCode);
      _landscapePreviewVersion = update(changes, "landscapePreviewVersion", _landscapePreviewVersion, fd.landscapePreviewVersion);
      _portraitPreviewVersion = update(changes, "portraitPreviewVersion", _portraitPreviewVersion, fd.portraitPreviewVersion);
      _formatVersion = update(changes, "formatVersion", _formatVersion, fd.formatVersion);
      _targetViewerVersion = update(changes, "targetViewerVersion", _targetViewerVersion, fd.targetViewerVersion);
      _orientation = update(changes, "orientation", _orientation, fd.orientation);
      _isRightBinding = update(changes, "isRightBinding", _isRightBinding, fd.isRightBinding);
      _targetDimensions = update(changes, "targetDimensions", _targetDimensions, fd.targetDimensions);
   }

   /**
    * Returns the new value (recording the change) when it is non-null and differs, else the
    * current one.
    */
   private <V> V update(List<PropertyChange<Folio>> changes, String propertyName, V current, V value) {
      if (value != null && !value.equals(current)) {
         changes.add(new PropertyChange<Folio>(this, propertyName, current, value));
         return value;
      }
      return current;
   }

   /**
    * Sections are matched by name and parts by id. A new part goes into the section its
    * descriptor names (or into no section if there is no such section); a descriptor with an
    * index describes an Article, one without an OtherFolioPart. Sections that are new (with their
    * parts in place) are handed to a running folio download, which queued the folio's sections
    * before the manifest named them.
    */
   private boolean updatePartsWith(ModificationKey key, FolioDescriptor fd) {
      boolean changed = false;
      List<Section> newSections = new ArrayList<Section>();
      // Loaded before any lock is taken (see watchSection).
      SignalingHashMap<String, Section> sections = _getSections();

      if (!fd.sectionDescriptors.isEmpty()) {
         Set<String> names = new HashSet<String>();

         for (SectionDescriptor sd : fd.sectionDescriptors) {
            if (sd.name == null) continue;
            names.add(sd.name);

            Section section;
            synchronized (_partsLock) {
               section = sections.get(sd.name);
            }

            if (section == null) {
               section = _folioFactory.createSection(sd, this);
               synchronized (_partsLock) {
                  sections.put(sd.name, section);
               }
               watchSection(section);
               newSections.add(section);
               changed = true;
            }
            else {
               changed |= section.updateWith(key, sd);
            }
         }

         for (Section section : copyOf(sections.values())) {
            if (!names.contains(section.getName()) && section.getCurrentServerVersion() != -1) {
               section.markForDeletion(key);
               changed = true;
            }
         }
      }

      if (!fd.articleDescriptors.isEmpty()) {
         SignalingHashMap<String, FolioPart<?>> parts = _getPartsMap();
         Set<String> ids = new HashSet<String>();

         for (ArticleDescriptor ad : fd.articleDescriptors) {
            if (ad.id == null) continue;
            ids.add(ad.id);

            FolioPart<?> part;
            synchronized (_partsLock) {
               part = parts.get(ad.id);
            }

            if (part == null) {
               part = (ad.index != null) ? _folioFactory.createArticle(ad, this) : _folioFactory.createOtherFolioPart(ad, this);

               Section section = null;
               if (ad.section != null) {
                  synchronized (_partsLock) {
                     section = sections.get(ad.section);
                  }
               }

               if (section != null) {
                  // The section's add signal brings the part into this folio as well.
                  part.associateSection(section, true);
               }
               addPartToFolio(part);
               changed = true;
            }
            else {
               changed |= part.updateWith(key, ad);
            }
         }

         for (FolioPart<?> part : copyOf(parts.values())) {
            if (!ids.contains(part.getId()) && part.getCurrentServerVersion() != -1) {
               part.markForDeletion(key);
               changed = true;
            }
         }
      }

      if (!newSections.isEmpty()) {
         Operation<?> operation = getCurrentStateChangingOperation();
         if (operation instanceof BaseFolioDownload) {
            for (Section section : newSections) {
               ((BaseFolioDownload<?>) operation).addSection(section);
            }
         }
      }

      return changed;
   }

   private <V> List<V> copyOf(Collection<V> values) {
      synchronized (_partsLock) {
         return new ArrayList<V>(values);
      }
   }

   /**
    * Adds the part, replacing an earlier part with the same id. Articles are kept in reading
    * order (see ArticleComparatorByIndex).
    */
   private void addPartToFolio(FolioPart<?> part) {
      synchronized (_partsLock) {
         FolioPart<?> previous = _partsMap.get(part.getId());
         if (previous == part) return;

         if (previous instanceof Article) {
            _articles.remove(previous);
         }
         _partsMap.put(part.getId(), part);

         if (part instanceof Article) {
            Article article = (Article) part;
            Comparator<Article> order = new ArticleComparatorByIndex(isRightBinding());
            int position = _articles.size();
            while (position > 0 && order.compare(_articles.get(position - 1), article) > 0) {
               position--;
            }
            _articles.add(position, article);
         }
      }
   }

   private void reorderArticles() {
      synchronized (_partsLock) {
         List<Article> sorted = new ArrayList<Article>(_articles);
         Collections.sort(sorted, new ArticleComparatorByIndex(isRightBinding()));
         for (int i = 0; i < sorted.size(); i++) {
            Article article = sorted.get(i);
            if (_articles.get(i) != article) {
               _articles.remove(article);
               _articles.add(i, article);
            }
         }
      }
   }

   private void removePartFromFolio(FolioPart<?> part) {
      synchronized (_partsLock) {
         if (_partsMap.get(part.getId()) == part) {
            _partsMap.remove(part.getId());
         }
         if (part instanceof Article) {
            _articles.remove(part);
         }
      }
   }

   /**
    * Must not be called while holding _partsLock: getPartsMap may load the section's parts, and
    * that load reaches the handlers, which take the lock.
    */
   private void watchSection(Section section) {
      SignalingMap<String, FolioPart<?>> sectionParts = section.getPartsMap();
      sectionParts.getAddSignal().add(_sectionPartsAddedHandler);
      sectionParts.getRemoveSignal().add(_sectionPartsRemovedHandler);
   }

   /**
    * Back to the state before any download: the folio, its sections and parts are no longer
    * installed, the folio is not viewable, its files are deleted and the reading position is back
    * at the beginning. The descriptive fields and the structure are kept for the next download.
    */
   public void reset(ModificationKey key) {
      if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      for (FolioPart<?> part : copyOf(_getPartsMap().values())) {
         deleteFiles(part.getRoot());
         part.setInstalled(key, false);
         part.setInstalledVersion(key, -1);
      }

      for (Section section : copyOf(_getSections().values())) {
         deleteFiles(section.getRoot());
         section.setInstalled(key, false);
         section.setInstalledVersion(key, -1);
      }

      deleteFiles(getRoot());

      List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
      _writeLock.lock();
      Queue<Object> oldVals = getCalculatedPropertyValues();
      try {
         if (_isInstalled) {
            changes.add(new PropertyChange<Folio>(this, "isInstalled", true, false));
            _isInstalled = false;
         }
         if (_installedVersion != -1) {
            changes.add(new PropertyChange<Folio>(this, "installedVersion", _installedVersion, -1));
            _installedVersion = -1;
         }
         if (_isViewable) {
            changes.add(new PropertyChange<Folio>(this, "isViewable", true, false));
            _isViewable = false;
         }
         _volumeId = null;
         _root = null;
         _scrollPosition = ScrollPosition.BEGINNING;
         _persisted.set(false);
         changes.addAll(getCalculatedChanges(oldVals));
      }
      finally {
         _writeLock.unlock();
         if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
         }
      }
   }

   private void deleteFiles(File file) {
      if (file != null && file.exists() && !_fileUtils.recursiveDelete(file, null)) {
         DpsLog.w(DpsLogCategory.MODEL, "Unable to delete [%s] of %s", file, this);
      }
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

   public String getProductId() {
      _readLock.lock();
      try {
         return _productId;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getIssueId() {
      _readLock.lock();
      try {
         return _issueId;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getMagazineTitle() {
      _readLock.lock();
      try {
         return _magazineTitle;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getFolioNumber() {
      _readLock.lock();
      try {
         return _folioNumber;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getDescription() {
      _readLock.lock();
      try {
         return _description;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getStoreDescription() {
      _readLock.lock();
      try {
         return _storeDescription;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getFilter() {
      _readLock.lock();
      try {
         return _filter;
      }
      finally {
         _readLock.unlock();
      }
   }

   public Date getDate() {
      _readLock.lock();
      try {
         return _date;
      }
      finally {
         _readLock.unlock();
      }
   }

   public boolean isFree() {
      _readLock.lock();
      try {
         return _isFree;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * "free", "receipt", "subscription", "integrator", "promotion", "UNSYNCED" (bought, not yet
    * registered), or empty when the folio is not entitled.
    */
   public String getEntitlementType() {
      _readLock.lock();
      try {
         return _entitlementType;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getDownloadEntitlementType() {
      _readLock.lock();
      try {
         return _downloadEntitlementType;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getSubscriberId() {
      _readLock.lock();
      try {
         return _subscriberId;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getSubscriberType() {
      _readLock.lock();
      try {
         return _subscriberType;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getPrice() {
      _readLock.lock();
      try {
         return _price;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getPriceAmountMicros() {
      _readLock.lock();
      try {
         return _priceAmountMicros;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getPriceCurrencyCode() {
      _readLock.lock();
      try {
         return _priceCurrencyCode;
      }
      finally {
         _readLock.unlock();
      }
   }

   public int getLandscapePreviewVersion() {
      _readLock.lock();
      try {
         return _landscapePreviewVersion;
      }
      finally {
         _readLock.unlock();
      }
   }

   public int getPortraitPreviewVersion() {
      _readLock.lock();
      try {
         return _portraitPreviewVersion;
      }
      finally {
         _readLock.unlock();
      }
   }

   public Version getFormatVersion() {
      _readLock.lock();
      try {
         return _formatVersion;
      }
      finally {
         _readLock.unlock();
      }
   }

   public Version getTargetViewerVersion() {
      _readLock.lock();
      try {
         return _targetViewerVersion;
      }
      finally {
         _readLock.unlock();
      }
   }

   public SupportedOrientations getSupportedOrientations() {
      _readLock.lock();
      try {
         return _orientation;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * True for folios read right to left; their articles are listed from the highest index down.
    */
   public boolean isRightBinding() {
      _readLock.lock();
      try {
         return _isRightBinding;
      }
      finally {
         _readLock.unlock();
      }
   }

   public TargetDimension getTargetDimensions() {
      _readLock.lock();
      try {
         return _targetDimensions;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * The size the server gives for the whole folio; 0 until it is known.
    */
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

   public boolean isViewable() {
      _readLock.lock();
      try {
         return _isViewable;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * A stage folio is one published to a sub path of the fulfillment server.
    */
   public boolean isStage() {
      _readLock.lock();
      try {
         return !Strings.isNullOrEmpty(_subpath);
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * False when the folio needs a newer viewer than this one.
    */
   public boolean isCompatible() {
      _readLock.lock();
      try {
         return _targetViewerVersion == null || _targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) <= 0;
      }
      finally {
         _readLock.unlock();
      }
   }

   public boolean isDownloading() {
      return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
   }

   /**
    * Free folios and entitled ones ("UNSYNCED" included) may be downloaded.
    */
   @Override
   public boolean canDownload() {
      boolean canDownload = super.canDownload();
      _readLock.lock();
      try {
         return canDownload && (_isFree || !Strings.isNullOrEmpty(_entitlementType));
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * A paid folio with a product id that the user is not entitled to, while no state-changing
    * operation runs.
    */
   public boolean canPurchase() {
      boolean newStateChangingOperationAllowed = isNewStateChangingOperationAllowed();
      _readLock.lock();
      try {
         return newStateChangingOperationAllowed && !_isFree && Strings.isNullOrEmpty(_entitlementType) && !Strings.isNullOrEmpty(_productId);
      }
      finally {
         _readLock.unlock();
      }
   }

   public ScrollPosition getScrollPosition() {
      _readLock.lock();
      try {
         return (_scrollPosition != null) ? _scrollPosition : ScrollPosition.BEGINNING;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * Dispatched with the old and new position and the sender passed to setScrollPosition.
    */
   public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
      return _scrollPositionChangedSignal;
   }

   public SignalingMap<String, Section> getSections() {
      return _getSections();
   }

   /**
    * All parts of the folio by id.
    */
   @Override
   public SignalingMap<String, FolioPart<?>> getPartsMap() {
      return _getPartsMap();
   }

   /**
    * The live list of articles in reading order: by index, from the highest index down for a
    * right-binding folio.
    */
   public SignalingArrayList<Article> getArticles() {
      _getPartsMap();
      return _articles;
   }

   // Handles deferred loading of the sections from the database
   private SignalingHashMap<String, Section> _getSections() {
      List<Section> loaded = null;
      // Only the first thread to get here queries the database; the others find the flag already set
      synchronized (_haveLoadedSections) {
         if (!_haveLoadedSections.getAndSet(true)) {
            try {
               loaded = Section.getDao().queryForEq("folioId", this);
               synchronized (_partsLock) {
                  for (Section section : loaded) {
                     section.associateFolio(this);
                     _sections.put(section.getName(), section);
                  }
               }
            }
            catch (SQLException e) {
               DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
         }
      }

      if (loaded != null) {
         for (Section section : loaded) {
            watchSection(section);
         }
      }

      return _sections;
   }

   // Handles deferred loading of the parts from the database
   private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
      // Sections first, so that changes to their parts reach this folio.
      _getSections();

      synchronized (_haveLoadedParts) {
         // The flag is set before the queries, so a failed load is only logged and never retried.
         // Orphaned parts have no folio, so they are not found.
         if (!_haveLoadedParts.getAndSet(true)) {
            try {
               List<Article> articles = Article.getDao().queryForEq("folioId", this);
               for (Article article : articles) {
                  addPartToFolio(article);
               }

               List<OtherFolioPart> otherFolioParts = OtherFolioPart.getDao().queryForEq("folioId", this);
               for (OtherFolioPart otherFolioPart : otherFolioParts) {
                  addPartToFolio(otherFolioPart);
               }
            }
            catch (SQLException e) {
               DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            }
         }
      }
      return _partsMap;
   }

   //Setters
   public void setViewable(ModificationKey key, boolean viewable) {
      if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      List<PropertyChange<Folio>> changes = null;
      _writeLock.lock();
      try {
         if (_isViewable != viewable) {
            changes = PropertyChange.createList(this, "isViewable", _isViewable, viewable);
            _isViewable = viewable;
            _persisted.set(false);
         }
      }
      finally {
         _writeLock.unlock();
         if (changes != null) {
            _changedSignal.dispatch(changes);
         }
      }
   }

   /**
    * The entitlement the folio was downloaded under (analytics); no change event is sent.
    */
   public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType) {
      if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      _writeLock.lock();
      try {
         if (!Objects.equal(_downloadEntitlementType, downloadEntitlementType)) {
            _downloadEntitlementType = downloadEntitlementType;
            _persisted.set(false);
         }
      }
      finally {
         _writeLock.unlock();
      }
   }

   /**
    * A position equal to the current one is only dispatched when forceDispatch is set, as
    * navigation does so that the position's options still reach the views. Listeners get the
    * sender, so the one that set the position can ignore its own change.
    */
   public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean forceDispatch) {
      ScrollPosition oldScrollPosition;
      boolean changed;

      _writeLock.lock();
      try {
         oldScrollPosition = getScrollPosition();
         changed = !scrollPosition.equals(oldScrollPosition);
         if (changed) {
            _scrollPosition = scrollPosition;
            _persisted.set(false);
         }
      }
      finally {
         _writeLock.unlock();
      }

      if (changed || forceDispatch) {
         _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldScrollPosition, scrollPosition, sender));
      }
   }

   public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
      _writeLock.lock();
      try {
         _scaleHtmlArticlesToFillDimension = dimension;
      }
      finally {
         _writeLock.unlock();
      }
   }

   /**
    * Its own key, or the library model's.
    */
   @Override
   public boolean validateKey(ModificationKey key) {
      return super.validateKey(key) || _libraryModel.validateKey(key);
   }

   /**
    * canPurchase and isCompatible follow the three values of ContentImpl, in this order.
    */
   @Override
   protected Queue<Object> getCalculatedPropertyValues() {
      Queue<Object> values = super.getCalculatedPropertyValues();

      values.add(canPurchase());
      values.add(isCompatible());

      return values;
   }

   @Override
   protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
      List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
      Object oldValue;

      if (oldValues.peek() == null) {
         throw new IllegalArgumentException("The provided oldValues appears to be malformed");
      }

      oldValue = oldValues.remove();
      if (((Boolean) oldValue).booleanValue() != canPurchase()) {
         changes.add(new PropertyChange<Folio>(this, "canPurchase", oldValue, canPurchase()));
      }

      if (oldValues.peek() == null) {
         throw new IllegalArgumentException("The provided oldValues appears to be malformed");
      }

      oldValue = oldValues.remove();
      if (((Boolean) oldValue).booleanValue() != isCompatible()) {
         changes.add(new PropertyChange<Folio>(this, "isCompatible", oldValue, isCompatible()));
      }

      return changes;
   }

   @Override
   protected Dao<Folio, String> getInternalDao() throws SQLException {
      return getDao();
   }

   /**
    * Also persists the sections and parts that are in memory (a folio never opened has none
    * loaded, and nothing of them has changed).
    */
   @Override
   public void persist() throws SQLException {
      super.persist();

      List<Section> sections;
      List<FolioPart<?>> parts;
      synchronized (_partsLock) {
         sections = new ArrayList<Section>(_sections.values());
         parts = new ArrayList<FolioPart<?>>(_partsMap.values());
      }

      //Do NOT lock while we persist the sections and parts
      for (Section section : sections) {
         section.persist();
      }
      for (FolioPart<?> part : parts) {
         part.persist();
      }
   }

   @Override
   public String toString() {
      return "[Folio " + getId() + "]";
   }

   /**
    * Orders articles by index, or from the highest index down for a right-binding folio.
    */
   public static class ArticleComparatorByIndex implements Comparator<Article> {
      private final boolean _isRightBinding;

      public ArticleComparatorByIndex(boolean isRightBinding) {
         _isRightBinding = isRightBinding;
      }

      @Override
      public int compare(Article lhs, Article rhs) {
         int result = Integer.compare(lhs.getIndex(), rhs.getIndex());
         return _isRightBinding ? -result : result;
      }
   }

   //Persistable fields
   @DatabaseField(columnName = "id")
   private String _id = null;

   @DatabaseField(columnName = "productId")
   private String _productId = null;

   @DatabaseField(columnName = "issueId")
   private String _issueId = null;

   @DatabaseField(columnName = "magazineTitle")
   private String _magazineTitle = null;

   @DatabaseField(columnName = "folioNumber")
   private String _folioNumber = null;

   @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
   private String _description = null;

   @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
   private String _storeDescription = null;

   @DatabaseField(columnName = "filter")
   private String _filter = null;

   @DatabaseField(columnName = "subpath")
   private String _subpath = null;

   @DatabaseField(columnName = "date")
   private Date _date = null;

   @DatabaseField(columnName = "isFree")
   private boolean _isFree = false;

   @DatabaseField(columnName = "entitlementType")
   private String _entitlementType = null;

   @DatabaseField(columnName = "downloadEntitlementType")
   private String _downloadEntitlementType = null;

   @DatabaseField(columnName = "subscriberId")
   private String _subscriberId = null;

   @DatabaseField(columnName = "subscriberType")
   private String _subscriberType = null;

   @DatabaseField(columnName = "price")
   private String _price = null;

   @DatabaseField(columnName = "priceAmountMicros")
   private String _priceAmountMicros = null;

   @DatabaseField(columnName = "priceCurrencyCode")
   private String _priceCurrencyCode = null;

   @DatabaseField(columnName = "landscapePreviewVersion")
   private int _landscapePreviewVersion = -1;

   @DatabaseField(columnName = "portraitPreviewVersion")
   private int _portraitPreviewVersion = -1;

   @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
   private Version _formatVersion = null;

   @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
   private Version _targetViewerVersion = null;

   @DatabaseField(columnName = "orientation")
   private SupportedOrientations _orientation = null;

   @DatabaseField(columnName = "isRightBinding")
   private boolean _isRightBinding = false;

   @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
   private TargetDimension _targetDimensions = null;

   @DatabaseField(columnName = "downloadSize")
   private long _downloadSize = 0L;

   @DatabaseField(columnName = "isViewable")
   private boolean _isViewable = false;

   @DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
   private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
}
