package com.apple.fashion.model;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.persistence.ModelObjectCache;
import com.apple.fashion.persistence.Persistable;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.persistence.PostConstruct;
import com.apple.fashion.purchasing.Product;
import com.apple.fashion.purchasing.Receipt;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ModificationKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Subscription represents one subscription period a user has.  It is constructed from a subscription receipt and it tracks the product id and the start
 * and end dates of that period.
 */
@DatabaseTable
public class Subscription implements Persistable, PostConstruct {
   //Private Members
   @Inject
   LibraryModel _libraryModel;
   @Inject
   SignalFactory _signalFactory;
   /**
    * Identity by product id and start date; null until postConstruct runs.
    */
   private SubscriptionHashKey _hashKey;
   private final Object _persistenceLock = new Object();
   protected AtomicBoolean _persisted = new AtomicBoolean(false);
   private boolean _hasPostConstructed = false;
   private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;

   //Database fields & object
   @DatabaseField(generatedId = true)
   private int _id = -1;
   /**
    * Product id and start date are unique together, matching the hash key. The end date is the
    * only field updateWith changes.
    */
   @DatabaseField(columnName = "productId", uniqueCombo = true)
   protected String _productId; //The product id of this subscription.
   @DatabaseField(columnName = "startDate", uniqueCombo = true)
   protected Date _startDate; //The time at which the subscription period started.
   @DatabaseField(columnName = "endDate")
   protected Date _endDate; //The time at which the subscription period ends.  This field can be updated.
   static Dao<Subscription, Integer> _dao = null;
   @Inject
   static PersistenceManager _persistenceManager;

   public static Dao<Subscription, Integer> getDao() throws SQLException {
      if (_dao == null) {
         _dao = _persistenceManager.createDao(Subscription.class, Integer.class);
      }
      return _dao;
   }

   //Constructors
   Subscription() {
      //This is the "Default" Entry for use by ORMLITE
      _persisted.set(true); //Objects built by ORMLITE come from the database, so there is nothing to save.
   }

   /**
    * Rejects receipts that are not subscriptions. A new object is unsaved, so persist() will write
    * it.
    */
   Subscription(Receipt receipt) {
      //Make sure we didn't get an invalid receipt for a subscription
      if (receipt.type != Product.Type.SUBSCRIPTION) {
         throw new IllegalArgumentException("Subscription receipt needed.");
      }

      _productId = receipt.productId;
      _startDate = receipt.subscriptionStartDate;
      _endDate = receipt.subscriptionEndDate;
      _persisted.set(false); //We have to persist a new receipt in the database
   }

   @Override
   public void postConstruct() {
      _hasPostConstructed = true;
      // Only rows loaded from the database have an id, and only they are put in the cache under
      // that id.
      if (_id != -1) { //An id other than -1 means this subscription came from the database
         try {
            @SuppressWarnings("unchecked")
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            cache.silentPut(Subscription.class, _id, this);
         }
         catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Subscription to the database cache");
         }
      }

      _hashKey = new SubscriptionHashKey(_productId, _startDate);
      // Until this runs, getChangedSignal() returns null and updateWith cannot dispatch.
      _changedSignal = _signalFactory.createSignal();
   }

   @Override
   public boolean shouldPostConstruct() {
      return !_hasPostConstructed;
   }

   //Methods
   public boolean updateWith(ModificationKey key, Receipt receipt) {
      boolean didUpdate;

      if (!validateKey(key)) throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");

      List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();

      //We make sure we got the same product ID in our receipt
      if (!receipt.productId.equals(_productId) || !receipt.subscriptionStartDate.equals(_startDate)) {
         throw new IllegalArgumentException("A subscription's productId and startDate cannot change!"); //We didn't get the same exact subscription.
      }

      //Check and make sure end data is the same
      if (receipt.subscriptionEndDate != null && !receipt.subscriptionEndDate.equals(_endDate) ) {
         changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
         _endDate = receipt.subscriptionEndDate;
         _persisted.set(false);
      }

      //If updated, dispatch changed signal
      if (changes.size() > 0) {
         didUpdate = true;
         _changedSignal.dispatch(changes);
      }
      else {
         didUpdate = false;
      }

      return didUpdate;
   }

   //Getters
   public Date getEndDate() {
      return _endDate;
   }

   public SubscriptionHashKey getHashKey() {
      return _hashKey;
   }

   public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
      return _changedSignal;
   }

   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this).add("productId", _productId).add("startDate", _startDate).add("endDate", _endDate).toString();
   }

   /**
    * The end date is included, so the hash and equality change after updateWith. getHashKey()
    * stays the same across updates.
    */
   @Override
   public int hashCode() {
      return Objects.hashCode(_productId, _startDate, _endDate);
   }

   @Override
   public boolean equals(Object obj) {
      //Base case
      boolean equal = false;

      if (obj instanceof Subscription) {
         Subscription other = (Subscription) obj;

         if (Objects.equal(_productId, other._productId) && Objects.equal(_startDate, other._startDate) &&
             Objects.equal(_endDate, other._endDate)) {
            equal = true;
         }
      }

      return equal;
   }

   @Override
   public void persist() throws SQLException {
      // Only the first call since the flag was cleared writes. The flag is set before the write,
      // and cleared again if createOrUpdate throws.
      if (!_persisted.getAndSet(true)) {
         synchronized (_persistenceLock) {
            try {
               getDao().createOrUpdate(this);
            }
            catch (SQLException e) {
               _persisted.set(false);
               throw e;
            }
         }
      }
   }

   @Override
   public void unpersist() throws SQLException {
      // Deletes regardless of the flag and leaves _persisted unchanged.
      synchronized (_persistenceLock) {
         getDao().delete(this);
      }
   }

   //ModificationKey
   public boolean validateKey(ModificationKey key) {
      return _libraryModel.validateKey(key);
   }

   //Inner Classes
   public static class SubscriptionHashKey {
      protected final String _productId;
      protected final Date _startDate;

      public SubscriptionHashKey(String productId, Date startDate) {
         _productId = productId;
         _startDate = startDate;
      }

      @Override
      public int hashCode() {
         return Objects.hashCode(_productId, _startDate);
      }

      @Override
      public boolean equals(Object obj) {
         //Base case
         boolean equal = false;

         if (obj instanceof SubscriptionHashKey) {
            SubscriptionHashKey other = (SubscriptionHashKey) obj;

            if (Objects.equal(_productId, other._productId) && Objects.equal(_startDate, other._startDate)) {
               equal = true;
            }
         }

         return equal;
      }
   }
}
