/*
 * Holds one folio article as an ORMLite row, plus values that live only in memory. Descriptor
 * values reach the fields through updateFieldsWith, which runs the parent's fields first and then
 * updateArticleFieldsWith, and fillDescriptor copies the stored fields back out. The getters read
 * under the shared read lock, and writers take the write lock and clear the persisted flag so the
 * row is written again. Scroll-position changes go out on a signal that postConstruct creates, so
 * postConstruct must run before setScrollPosition is called. The pages-viewed set and the
 * collectionData column are kept in step by getPagesViewed and pagesViewedWasModified.
 */
package com.apple.fashion.model;

import android.net.Uri;

import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.signal.ChangeSignalMessage;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * An article of a folio: its table of contents metadata, where the reader is in it and, once its
 * own manifest (Folio.xml) has been parsed, its tiles and layout policies. The tiles and layout
 * policies are not stored, so a loaded article needs its manifest parsed again.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {
   /**
    * Shared by all articles; getDao() creates it on the first call.
    */
   static Dao<Article, String> _dao = null;

   /**
    * Needs the static _persistenceManager to have been injected before the first call.
    */
   public static Dao<Article, String> getDao() throws SQLException {
      // The first call builds the DAO from the injected manager and stores it in the static field.
      // Every later call returns that same instance.
      if (_dao == null) {
         _dao = _persistenceManager.createDao(Article.class);
      }
      return _dao;
   }

   /**
    * Used when a row is loaded from the database. The tiles and layout policies are not columns,
    * so they stay null and _isArticleManifestLoaded stays false until a parsed manifest is applied
    * again.
    */
   Article() {}

   Article(ArticleDescriptor def, Folio folio) {
      // The parent constructor takes the FolioPart-level values. The article-level values follow
      // on the next line, with no change list.
      super(def, folio);
      // A new article holds no change signal yet, so nothing is dispatched here.
      updateArticleFieldsWith(def, null);
   }

   @Override
   public void postConstruct() {
      // The article is registered in the cache under Article.class before the parent's
      // postConstruct runs.
      addToCache(Article.class);
      super.postConstruct();
      // Until this line runs, getScrollPositionChangedSignal returns null and setScrollPosition
      // would fail when it dispatches.
      _scrollPositionChangedSignal = _signalFactory.createSignal();
   }

   @Override
   protected void updateFieldsWith(ArticleDescriptor def, List<PropertyChange<Article>> changes) {
      // The parent's changes come first in the list, so listeners see FolioPart properties before
      // Article ones.
      super.updateFieldsWith(def, changes);
      updateArticleFieldsWith(def, changes);
   }

   /**
    * Takes every non-null descriptor value that differs, recording a change when changes is not
    * null. A descriptor with tiles is a parsed manifest, which marks the manifest loaded.
    */
   private void updateArticleFieldsWith(ArticleDescriptor def, List<PropertyChange<Article>> changes) {
      // For example, with _index at 3 and def.index at 5, _index becomes 5 and a change "index"
      // from 3 to 5 is added. A null def.index keeps the 3.
      _index = take(changes, "index", _index, def.index);
      _orientations = take(changes, "orientations", _orientations, def.orientations);
      _title = take(changes, "title", _title, def.title);
      _description = take(changes, "description", _description, def.description);
      _author = take(changes, "author", _author, def.author);
      _kicker = take(changes, "kicker", _kicker, def.kicker);
      _hasPhoto = take(changes, "hasPhoto", _hasPhoto, def.hasPhoto);
      _hasVideo = take(changes, "hasVideo", _hasVideo, def.hasVideo);
      _hasAudio = take(changes, "hasAudio", _hasAudio, def.hasAudio);
      _hasSlideshow = take(changes, "hasSlideshow", _hasSlideshow, def.hasSlideshow);
      _isAdvertisement = take(changes, "isAdvertisement", _isAdvertisement, def.isAdvertisement);
      _hideFromToc = take(changes, "hideFromToc", _hideFromToc, def.hideFromToc);
      _portraitPages = take(changes, "portraitPages", _portraitPages, def.portraitPages);
      _landscapePages = take(changes, "landscapePages", _landscapePages, def.landscapePages);
      _isPortraitSmoothscrolling = take(changes, "isPortraitSmoothscrolling", _isPortraitSmoothscrolling, def.isPortraitSmoothscrolling);
      _isLandscapeSmoothscrolling = take(changes, "isLandscapeSmoothscrolling", _isLandscapeSmoothscrolling, def.isLandscapeSmoothscrolling);
      _targetDimensions = take(changes, "targetDimensions", _targetDimensions, def.targetDimensions);
      _formatVersion = take(changes, "formatVersion", _formatVersion, def.formatVersion);
      _targetViewerVersion = take(changes, "targetViewerVersion", _targetViewerVersion, def.targetViewerVersion);
      _portraitThumbnail = take(changes, "portraitThumbnail", _portraitThumbnail, def.portraitThumbnail);
      _landscapeThumbnail = take(changes, "landscapeThumbnail", _landscapeThumbnail, def.landscapeThumbnail);
      _tocThumbnail = take(changes, "tocThumbnail", _tocThumbnail, def.tocThumbnail);
      _lastUpdated = take(changes, "lastUpdated", _lastUpdated, def.lastUpdated);
      _alwaysDisplayOverlays = take(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, def.alwaysDisplayOverlays);
      _enableZooming = take(changes, "enableZooming", _enableZooming, def.enableZooming);
      _isTrustedContent = take(changes, "isTrustedContent", _isTrustedContent, def.isTrustedContent);

      // Manifest-only values, not stored.
      _portraitTiles = take(changes, "portraitTiles", _portraitTiles, def.portraitTiles);
      _landscapeTiles = take(changes, "landscapeTiles", _landscapeTiles, def.landscapeTiles);
      _portraitLayoutPolicy = take(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, def.portraitLayoutPolicy);
      _landscapeLayoutPolicy = take(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, def.landscapeLayoutPolicy);

      // Last, so listeners of this change find the tiles and policies already in place.
      if (def.portraitTiles != null || def.landscapeTiles != null) {
         // Only ever set to true here. A later descriptor without tiles leaves the flag and the
         // loaded tiles as they are.
         _isArticleManifestLoaded = take(changes, "isArticleManifestLoaded", _isArticleManifestLoaded, Boolean.TRUE);
      }
   }

   /**
    * This is the reverse of updateArticleFieldsWith, but only for the stored fields. Tiles, layout
    * policies, the manifest flag, the scroll position and the pages viewed are not copied into the
    * descriptor.
    */
   @Override
   protected void fillDescriptor(ArticleDescriptor def) {
      super.fillDescriptor(def);
      def.index = _index;
      def.orientations = _orientations;
      def.title = _title;
      def.description = _description;
      def.author = _author;
      def.kicker = _kicker;
      def.hasPhoto = _hasPhoto;
      def.hasVideo = _hasVideo;
      def.hasAudio = _hasAudio;
      def.hasSlideshow = _hasSlideshow;
      def.isAdvertisement = _isAdvertisement;
      def.hideFromToc = _hideFromToc;
      def.portraitPages = _portraitPages;
      def.landscapePages = _landscapePages;
      def.isPortraitSmoothscrolling = _isPortraitSmoothscrolling;
      def.isLandscapeSmoothscrolling = _isLandscapeSmoothscrolling;
      def.targetDimensions = _targetDimensions;
      def.formatVersion = _formatVersion;
      def.targetViewerVersion = _targetViewerVersion;
      def.portraitThumbnail = _portraitThumbnail;
      def.landscapeThumbnail = _landscapeThumbnail;
      def.tocThumbnail = _tocThumbnail;
      def.lastUpdated = _lastUpdated;
      def.alwaysDisplayOverlays = _alwaysDisplayOverlays;
      def.enableZooming = _enableZooming;
      def.isTrustedContent = _isTrustedContent;
   }

   //Scroll position
   public ScrollPosition getScrollPosition() {
      _readLock.lock();
      try {
         // This is the same object the setter stored, and it is never null unless a null was
         // loaded from the column.
         return _scrollPosition;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * A position equal to the current one is only dispatched when forceDispatch is set, as
    * navigation does so that the position's options still reach the views. Listeners get the
    * sender, so the one that set the position can ignore its own change.
    */
   public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean forceDispatch) {
      ScrollPosition oldPosition;
      boolean changed;
      _writeLock.lock();
      try {
         oldPosition = _scrollPosition;
         // scrollPosition must not be null, because equals is called on it. Equality is decided by
         // ScrollPosition.equals, not by identity.
         changed = !scrollPosition.equals(oldPosition);
         if (changed) {
            _scrollPosition = scrollPosition;
            // Marks the row as changed so the new position is stored again.
            _persisted.set(false);
         }
      }
      finally {
         _writeLock.unlock();
      }

      // The dispatch runs after the write lock is released. For example, setting BEGINNING while
      // at BEGINNING dispatches nothing, but with forceDispatch it sends a message whose old and
      // new values are equal.
      if (changed || forceDispatch) {
         _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
      }
   }

   public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
      return _scrollPositionChangedSignal;
   }

   //Pages viewed (analytics)
   /**
    * The live set of page indexes seen, read from the stored collection data on first use. Callers
    * that change it call pagesViewedWasModified so it is stored again.
    */
   public BitSet getPagesViewed() {
      // The write lock is taken even though this is a read, because the first call builds
      // _pagesViewed.
      _writeLock.lock();
      try {
         if (_pagesViewed == null) {
            _pagesViewed = new BitSet();
            // A null or empty collectionData gives an empty set.
            if (_collectionData != null && _collectionData.length() > 0) {
               for (String page : _collectionData.split(",")) {
                  // "0,1,4" sets bits 0, 1 and 4. Text that is not a whole number makes parseInt
                  // throw, and the finally block still releases the lock.
                  _pagesViewed.set(Integer.parseInt(page));
               }
            }
         }
         // The live set is returned, not a copy. Changes made by a caller reach collectionData
         // only through pagesViewedWasModified.
         return _pagesViewed;
      }
      finally {
         _writeLock.unlock();
      }
   }

   public void pagesViewedWasModified() {
      _writeLock.lock();
      try {
         // If getPagesViewed was never called, there is nothing newer than collectionData, so it
         // is left untouched.
         if (_pagesViewed != null) {
            StringBuilder pages = new StringBuilder();
            // nextSetBit walks the set bits in ascending order and returns -1 after the last one,
            // which ends the loop. Bits {4, 0, 1} are written as "0,1,4".
            for (int page = _pagesViewed.nextSetBit(0); page >= 0; page = _pagesViewed.nextSetBit(page + 1)) {
               if (pages.length() > 0) {
                  pages.append(',');
               }
               pages.append(page);
            }
            // An empty set gives "", which getPagesViewed reads back as no pages because of its
            // length check.
            _collectionData = pages.toString();
            // Marks the row as changed so the new collectionData is stored.
            _persisted.set(false);
         }
      }
      finally {
         _writeLock.unlock();
      }
   }

   //Named anchor
   /**
    * An anchor of an HTML article to go to when its content is next shown.
    */
   public void setNamedAnchor(String namedAnchor) {
      // The anchor is not stored and is not part of the change list, so no listener hears about
      // it.
      _writeLock.lock();
      try {
         _namedAnchor = namedAnchor;
      }
      finally {
         _writeLock.unlock();
      }
   }

   /**
    * The anchor is consumed: the next call returns null until another one is set.
    */
   public String getAndResetNamedAnchor() {
      // The write lock is needed because reading also clears the field. Two callers can never both
      // receive the same anchor.
      _writeLock.lock();
      try {
         String namedAnchor = _namedAnchor;
         _namedAnchor = null;
         return namedAnchor;
      }
      finally {
         _writeLock.unlock();
      }
   }

   //Getters
   public int getIndex() {
      // Every getter below reads under the read lock, so it sees a value that a writer holding the
      // write lock has finished setting.
      _readLock.lock();
      try {
         return _index;
      }
      finally {
         _readLock.unlock();
      }
   }

   public boolean isArticleManifestLoaded() {
      _readLock.lock();
      try {
         return _isArticleManifestLoaded;
      }
      finally {
         _readLock.unlock();
      }
   }

   public SupportedOrientations getOrientations() {
      _readLock.lock();
      try {
         return _orientations;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getTitle() {
      _readLock.lock();
      try {
         return _title;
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

   public String getAuthor() {
      _readLock.lock();
      try {
         return _author;
      }
      finally {
         _readLock.unlock();
      }
   }

   public String getKicker() {
      _readLock.lock();
      try {
         return _kicker;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * The stored thumbnail is a URI string or a file path; a relative path is taken from the
    * article's root. Null when there is no thumbnail.
    */
   public Uri getTocThumbnail() {
      // Only the field is copied under the lock. Parsing and the file lookups run without holding
      // it.
      String tocThumbnail;
      _readLock.lock();
      try {
         tocThumbnail = _tocThumbnail;
      }
      finally {
         _readLock.unlock();
      }

      if (tocThumbnail == null) {
         return null;
      }

      Uri uri = Uri.parse(tocThumbnail);
      // A string with a scheme, such as a content or file URI, is returned exactly as parsed.
      if (uri.getScheme() != null) {
         return uri;
      }

      File file = new File(tocThumbnail);
      // A relative path such as "images/toc.png" is resolved against the article's root, giving
      // root/images/toc.png. An absolute path is used as it is.
      if (!file.isAbsolute()) {
         file = new File(getRoot(), tocThumbnail);
      }
      // The result is always a file URI at this point.
      return Uri.fromFile(file);
   }

   public boolean isAdvertisement() {
      _readLock.lock();
      try {
         return _isAdvertisement;
      }
      finally {
         _readLock.unlock();
      }
   }

   public boolean hideFromToc() {
      _readLock.lock();
      try {
         return _hideFromToc;
      }
      finally {
         _readLock.unlock();
      }
   }

   public boolean isTrustedContent() {
      _readLock.lock();
      try {
         return _isTrustedContent;
      }
      finally {
         _readLock.unlock();
      }
   }

   /**
    * -1 when the manifest gives no page count.
    */
   public int getPortraitPages() {
      _readLock.lock();
      try {
         // The field starts at -1 and keeps that value until a descriptor brings a count.
         return _portraitPages;
      }
      finally {
         _readLock.unlock();
      }
   }

   public int getLandscapePages() {
      _readLock.lock();
      try {
         return _landscapePages;
      }
      finally {
         _readLock.unlock();
      }
   }

   public boolean isPortraitSmoothscrolling() {
      _readLock.lock();
      try {
         return _isPortraitSmoothscrolling;
      }
      finally {
         _readLock.unlock();
      }
   }

   public boolean isLandscapeSmoothscrolling() {
      _readLock.lock();
      try {
         return _isLandscapeSmoothscrolling;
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
    * Null until the manifest is loaded, or when the article has no portrait layout.
    */
   public List<Tile> getPortraitTiles() {
      _readLock.lock();
      try {
         // The list itself is returned, so callers share it with the article.
         return _portraitTiles;
      }
      finally {
         _readLock.unlock();
      }
   }

   public List<Tile> getLandscapeTiles() {
      _readLock.lock();
      try {
         return _landscapeTiles;
      }
      finally {
         _readLock.unlock();
      }
   }

   public LayoutType getPortraitLayoutPolicy() {
      _readLock.lock();
      try {
         return _portraitLayoutPolicy;
      }
      finally {
         _readLock.unlock();
      }
   }

   public LayoutType getLandscapeLayoutPolicy() {
      _readLock.lock();
      try {
         return _landscapeLayoutPolicy;
      }
      finally {
         _readLock.unlock();
      }
   }

   @Override
   protected Dao<Article, String> getInternalDao() throws SQLException {
      // Gives the parent class this class's shared DAO.
      return getDao();
   }

   @Override
   public String toString() {
      // Uses getId, so the text shows the part's id, for example "[Article a1]".
      return "[Article " + getId() + "]";
   }

   /**
    * This is a static injection, so it must happen before the first getDao call.
    */
   @Inject
   static PersistenceManager _persistenceManager;

   /**
    * Created in postConstruct. It carries the old position, the new position and the sender.
    */
   private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

   //Values of the parsed manifest
   private boolean _isArticleManifestLoaded = false;
   /**
    * Filled only from a parsed manifest. They have no DatabaseField, so they are lost when the row
    * is reloaded.
    */
   private List<Tile> _portraitTiles = null;
   private List<Tile> _landscapeTiles = null;
   private LayoutType _portraitLayoutPolicy = null;
   private LayoutType _landscapeLayoutPolicy = null;

   /**
    * Built by getPagesViewed from _collectionData and written back by pagesViewedWasModified.
    */
   private BitSet _pagesViewed = null; //Read from _collectionData on first use
   /**
    * Kept in memory only and cleared by getAndResetNamedAnchor.
    */
   private String _namedAnchor = null;

   //Persistable fields
   @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
   private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
   /**
    * A null from a descriptor never replaces a value here, so stored values are only overwritten,
    * never cleared, by updates.
    */
   @DatabaseField(columnName = "orientations")
   private SupportedOrientations _orientations = null;
   @DatabaseField(columnName = "title")
   private String _title = null;
   /**
    * LONG_STRING lets the description go beyond the length of an ordinary string column.
    */
   @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
   private String _description = null;
   @DatabaseField(columnName = "author")
   private String _author = null;
   @DatabaseField(columnName = "kicker")
   private String _kicker = null;
   @DatabaseField(columnName = "hasPhoto")
   private boolean _hasPhoto = false;
   @DatabaseField(columnName = "hasVideo")
   private boolean _hasVideo = false;
   @DatabaseField(columnName = "hasAudio")
   private boolean _hasAudio = false;
   @DatabaseField(columnName = "hasSlideshow")
   private boolean _hasSlideshow = false;
   @DatabaseField(columnName = "isAdvertisement")
   private boolean _isAdvertisement = false;
   @DatabaseField(columnName = "hideFromToc")
   private boolean _hideFromToc = false;
   /**
    * -1 means the page count is unknown, and it is what getPortraitPages returns in that case.
    */
   @DatabaseField(columnName = "portraitPages")
   private int _portraitPages = -1;
   @DatabaseField(columnName = "landscapePages")
   private int _landscapePages = -1;
   @DatabaseField(columnName = "portraitSmoothScrolling")
   private boolean _isPortraitSmoothscrolling = false;
   @DatabaseField(columnName = "landscapeSmoothScrolling")
   private boolean _isLandscapeSmoothscrolling = false;
   /**
    * SERIALIZABLE columns store the Java-serialized object, so TargetDimension and Version must
    * stay serializable and compatible with rows already stored.
    */
   @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
   private TargetDimension _targetDimensions = null;
   @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
   private Version _formatVersion = null;
   @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
   private Version _targetViewerVersion = null;
   @DatabaseField(columnName = "portraitThumbnail")
   private String _portraitThumbnail = null;
   @DatabaseField(columnName = "landscapeThumbnail")
   private String _landscapeThumbnail = null;
   @DatabaseField(columnName = "tocThumbnail")
   private String _tocThumbnail = null;
   /**
    * DATE_STRING stores the date as formatted text rather than as a number.
    */
   @DatabaseField(columnName = "lastUpdated", dataType = DataType.DATE_STRING)
   private Date _lastUpdated = null;
   @DatabaseField(columnName = "alwaysDisplayOverlays")
   private boolean _alwaysDisplayOverlays = false;
   @DatabaseField(columnName = "enableZooming")
   private boolean _enableZooming = false;
   /**
    * The pages viewed, as their indexes separated by commas, for example "0,1,4".
    */
   @DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING)
   private String _collectionData = null;
   /**
    * Folio orders its articles by this value through ArticleComparatorByIndex. A descriptor with a
    * non-null index is what makes Folio build an Article rather than an OtherFolioPart.
    */
   @DatabaseField(columnName = "index")
   private int _index = -1;
   @DatabaseField(columnName = "isTrustedContent")
   private boolean _isTrustedContent = false;
}
