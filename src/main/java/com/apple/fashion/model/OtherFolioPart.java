package com.apple.fashion.model;

import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A part of a folio that is not an article, downloaded with its section like an article.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {
   /**
    * Shared by all other folio parts; getDao() creates it on the first call.
    */
   static Dao<OtherFolioPart, String> _dao = null;

   /**
    * Needs the static _persistenceManager to have been injected before the first call.
    */
   public static Dao<OtherFolioPart, String> getDao() throws SQLException {
      if (_dao == null) {
         _dao = _persistenceManager.createDao(OtherFolioPart.class);
      }
      return _dao;
   }

   OtherFolioPart() {}

   OtherFolioPart(ArticleDescriptor def, Folio folio) {
      super(def, folio);
   }

   @Override
   public void postConstruct() {
      addToCache(OtherFolioPart.class);
      super.postConstruct();
   }

   /**
    * Points the part at another directory, as when its files have been moved there. Only marked
    * for persistence, not signalled.
    */
   public void setRoot(ModificationKey key, File root) {
      if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      _writeLock.lock();
      try {
         if (root == null ? _root != null : !root.equals(_root)) {
            _root = root;
            _persisted.set(false);
         }
      }
      finally {
         _writeLock.unlock();
      }
   }

   @Override
   protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
      return getDao();
   }

   @Override
   public String toString() {
      return "[OtherFolioPart " + getId() + "]";
   }

   @Inject
   static PersistenceManager _persistenceManager;
}
