/*
 * Holds the library's in-memory state, with folios and subscriptions loaded lazily from the
 * database into signaling maps, and coordinates the operations that change that state. update,
 * signIn, signOut and subscribe start an operation only when no state-changing operation is
 * registered. Registering one hands it the current ModificationKey, and the mutators reject any
 * other key, so only that operation can edit the library; completion replaces the key and so
 * revokes it. Changes to the current operation, sign-in state and subscription status are
 * announced on _changedSignal as PropertyChange lists, and persist writes the loaded objects back.
 */
package com.apple.fashion.library.model;

import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.operation.LibraryUpdate;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.library.operation.OperationOwner;
import com.apple.fashion.library.operation.SignIn;
import com.apple.fashion.library.operation.SignOut;
import com.apple.fashion.library.operation.Subscribe;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.model.Subscription;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.purchasing.PurchasingService;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.signal.collection.SignalingHashMap;
import com.apple.fashion.signal.collection.SignalingMap;
import com.apple.fashion.utils.AssetUtils;
import com.apple.fashion.utils.ModificationKey;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryModel implements OperationOwner {
    @Inject PersistenceManager _persistenceManager;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject FolioFactory _folioFactory;
    @Inject AssetUtils _assetUtils;
    @Inject SettingsService _settingsService;

    /**
     * Identity token compared with == in validateKey; operationComplete replaces it, so a key
     * given to an earlier operation stops working once that operation finishes.
     */
    protected ModificationKey _modificationKey = new ModificationKey();
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * Set only by registerOperation and cleared only by operationComplete; while it is non-null,
     * the public start methods return null instead of starting anything.
     */
    protected Operation<?> _currentStateChangingOperation = null;
    /**
     * Each flag is set before loading begins, so a load is attempted at most once even if it fails
     * partway; the flag objects also serve as the locks guarding that first load.
     */
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions
            = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();

    private String _serverLastModifiedDate = null;
    /**
     * The first loaded subscription with no end date, as chosen by refreshIsCurrentlySubscribed;
     * null means not currently subscribed.
     */
    private Subscription _activeSubscription = null;

    /**
     * Added with addOnce to a cancelled LibraryUpdate's removed signal, so the deferred sign-out
     * starts once the update is gone; the SignOut it returns is dropped.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            _signOut();
        }
    };

    /**
     * Attached only to the active subscription; a change to its endDate may end that subscription,
     * so the active one is recomputed.
     */
    private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> subscriptionPropertyChanges) {
            for(PropertyChange<Subscription> each : subscriptionPropertyChanges) {
                if(each.getPropertyName().equals("endDate")) {
                    refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    /**
     * The previous value is not tracked, so the old value is reported as the opposite of the new
     * one.
     */
    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean authenticationChange) {
            boolean isAuthenticated = authenticationChange.booleanValue();
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !isAuthenticated, isAuthenticated));
        }
    };

    private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
    final AuthenticationProvider _authenticationProvider;

    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        // Subscribing here means the model follows authentication changes from construction
        // onward, before any field injection has happened.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    /**
     * Falls back to the current map contents when loading throws, so callers always receive the
     * same shared map, which may be empty.
     */
    public SignalingMap<String, Folio> getFolios() {
        SignalingHashMap<String, Folio> result;

        try {
            result = _getFolios();
        } catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
            result = _folios;
        }

        return result;
    }

    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
        synchronized (_haveLoadedFolios) {
            // getAndSet lets only the first caller load; later callers block on the same lock
            // until that load finishes and then return the filled map.
            if(!_haveLoadedFolios.getAndSet(true)) {
                synchronized (this) {
                    try {
                        for (Folio folio : Folio.getDao()) {
                            // A folio that is not meant to persist and has an installed version of
                            // -1 or lower is removed from the database and left out; every other
                            // folio is keyed by its id.
                            if (!folio.shouldPersist()) {
                                if (folio.getInstalledVersion() <= -1) {
                                    folio.unpersist();
                                    continue;
                                }
                            }
                            _folios.put(folio.getId(), folio);
                        }
                    } catch(SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    }
                }
            }
        }
        return _folios;
    }

    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
        return _getSubscriptions();
    }

    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
        synchronized (_haveLoadedSubscriptions) {
            if(!_haveLoadedSubscriptions.getAndSet(true)) {
                try {
                    // Subscriptions are keyed by their hash key, so two rows with the same key
                    // leave only the later one in the map.
                    synchronized (this) {
                        for (Subscription subscription : Subscription.getDao()) {
                            _subscriptions.put(subscription.getHashKey(), subscription);
                        }
                        // Runs while the loaded flag is already true, so the nested
                        // _getSubscriptions call inside returns at once instead of loading again.
                        refreshIsCurrentlySubscribed();
                    }
                } catch(SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
        }
        return _subscriptions;
    }

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    public void addFolios(final ModificationKey key, final List<Folio> folios) {
        // Only the holder of the current key, which is the registered state-changing operation,
        // may add folios.
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try {
            // Building a map first collapses duplicate ids in the input, keeping the last folio
            // for each id, and lets the whole batch go in with one putAll.
            Map<String, Folio> foliosHashMap = new HashMap<String, Folio>();
            for (Folio folio : folios) {
                foliosHashMap.put(folio.getId(), folio);
            }
            // Forces the lazy load before merging, so added folios replace loaded ones with the
            // same id rather than being overwritten by a later first load.
            SignalingHashMap<String, Folio> loadedFolios = _getFolios();
            synchronized (this) {
                loadedFolios.putAll(foliosHashMap);
            }
        } catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }

    public void removeFolios(final ModificationKey key, final List<Folio> folios) {
        //If modificationKey is valid we needn't check
        boolean isValid = validateKey(key);

        //Check if all subobjects could be modified with this key
        if(!isValid) {
            // An empty list leaves isValid false, so an empty removal without the model key
            // throws.
            for(Folio folio : folios) {
                if(folio.validateKey(key)) {
                    isValid = true;
                } else {
                    isValid = false;
                    break;
                }
            }
        }

        if(!isValid) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        try {
            List<String> folioIds = new ArrayList<String>();
            for (Folio folio : folios) {
                folioIds.add(folio.getId());
            }
            SignalingHashMap<String, Folio> loadedFolios = _getFolios();
            synchronized (this) {
                // Removal is by id, so a different Folio instance with the same id also removes
                // the loaded entry.
                loadedFolios.removeAll(folioIds);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
    }

    public void addSubscriptions(final ModificationKey key, final List<Subscription> subscriptions) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Collapses duplicates by hash key before the batch is merged into the loaded map.
        Map<Subscription.SubscriptionHashKey, Subscription> subscriptionsHashMap = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
        for (Subscription subscription : subscriptions) {
            subscriptionsHashMap.put(subscription.getHashKey(), subscription);
        }
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> loadedSubscriptions = _getSubscriptions();
        synchronized (this) {
            loadedSubscriptions.putAll(subscriptionsHashMap);
            // Recomputed under the lock because the added subscriptions may include one with no
            // end date.
            refreshIsCurrentlySubscribed();
        }
    }

    public void removeSubscriptions(final ModificationKey key, final List<Subscription> subscriptions) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<Subscription.SubscriptionHashKey> subscriptionHashKeys = new ArrayList<Subscription.SubscriptionHashKey>();
        for (Subscription subscription : subscriptions) {
            subscriptionHashKeys.add(subscription.getHashKey());
        }
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> loadedSubscriptions = _getSubscriptions();
        synchronized (this) {
            // If the active subscription is removed, the refresh below either picks another open
            // subscription or clears _activeSubscription.
            loadedSubscriptions.removeAll(subscriptionHashKeys);
            refreshIsCurrentlySubscribed();
        }
    }

    public LibraryUpdate update() {
        LibraryUpdate result = null;
        // Returns null without starting anything when a state-changing operation is already
        // registered; a DoubleStartException also yields null.
        if(getCurrentStateChangingOperation() == null) {
            LibraryUpdate operation = _operationFactory.createUpdate(this);
            try {
                operation.start(_executor);
                result = operation;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return result;
    }

    public SignIn signIn(String username, String password) {
        SignIn result = null;
        if(getCurrentStateChangingOperation() == null) {
            SignIn operation = _operationFactory.createSignIn(username, password, null);
            try {
                operation.start(_executor);
                result = operation;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return result;
    }

    public SignOut signOut() {
        SignOut result = null;
        Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if(currentStateChangingOperation == null) {
            result = _signOut();
        } else {
            //Collision resolution: If there's a current LibraryUpdate, cancel it and sign out once it is removed.
            if (currentStateChangingOperation instanceof LibraryUpdate) {
                final LibraryUpdate libraryUpdate = (LibraryUpdate) currentStateChangingOperation;
                libraryUpdate.getRemovedSignal().addOnce(_chainedSignOutHandler);
                // The handler is attached before cancelling, so it is already listening when the
                // removed signal fires.
                libraryUpdate.cancel();
            }
        }

        return result;
    }

    private SignOut _signOut() {
        SignOut result = null;
        // Checked again because the chained call runs later, when another state-changing operation
        // may have registered in the meantime.
        if(getCurrentStateChangingOperation() == null) {
            SignOut operation = _operationFactory.createSignOut();
            try {
                operation.start(_executor);
                result = operation;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return result;
    }

    public Subscribe subscribe(String subscriptionId, PurchasingService.PurchaseResponse purchaseUpdatesResponse) {
        Subscribe result = null;

        if(getCurrentStateChangingOperation() == null) {
            Subscribe operation = _operationFactory.createSubscribe(this, subscriptionId, purchaseUpdatesResponse);
            // Assigned before start, so the operation is returned even when start throws
            // DoubleStartException, unlike update, signIn and signOut.
            result = operation;
            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return result;
    }

    public synchronized boolean validateKey(final ModificationKey key) {
        // Reference equality, so only the exact instance handed out by registerOperation matches
        // until operationComplete replaces it.
        return key == _modificationKey;
    }

    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }


    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> changes = null;
        // A second state-changing operation throws, and the existing one keeps its place.
        if(operation.isStateChanging()) {
            if(_currentStateChangingOperation != null) {
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            } else {
                _currentStateChangingOperation = operation;
                operation.provideKey(_modificationKey);
                changes = PropertyChange.createList(LibraryModel.this, "currentStateChangingOperation", null, _currentStateChangingOperation);
            }
        }
        // Every operation, state-changing or not, is tracked by id; an equal id replaces the
        // earlier entry.
        _currentOperations.put(operation.getId(), operation);

        // Dispatched only after the operation is tracked, while the model lock is still held.
        if(changes != null) {
            _changedSignal.dispatch(changes);
        }
    }

    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        _currentOperations.remove(operation.getId());
        if(_currentStateChangingOperation == operation) {
            _currentStateChangingOperation = null;
            // Revokes the finished operation's key: if an update held key K1, validateKey(K1) now
            // returns false and any later edits it attempts throw.
            _modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(
                    LibraryModel.this, "currentStateChangingOperation", operation, null);
            _changedSignal.dispatch(changes);
        }
    }

    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(final ModificationKey key, String date) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        synchronized (this) {
            _serverLastModifiedDate = date;
        }
    }

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    public boolean isCurrentlySubscribed() {
        // Forces the lazy load, which also runs the refresh that sets _activeSubscription.
        if(!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }

        return _activeSubscription != null;
    }

    private void refreshIsCurrentlySubscribed() {
        // Picks the first open subscription (null end date) in map iteration order and stops
        // there; the change handler is moved only when the instance differs, so it is never added
        // twice to the same subscription.
        boolean wasDispatched = false,
                hasActiveSubscription = false;
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> loadedSubscriptions = _getSubscriptions();
        synchronized (this) {
            for(Subscription subscription : loadedSubscriptions.values()) {
                if(subscription.getEndDate() == null) {
                    hasActiveSubscription = true;
                    if (_activeSubscription != subscription) {
                        wasDispatched = true;
                        if (_activeSubscription != null) {
                        /* If we have a new active subscription, we need to
                         * update our listener on what the current sub is.
                         */
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    break;
                }
            }

            // With no open subscription left, clearing a previously active one also counts as a
            // change.
            if(!hasActiveSubscription && _activeSubscription != null) {
                wasDispatched = true;
                _activeSubscription = null;
            }
        }

        // Dispatched outside the lock. For example, if active A gets an end date and no other
        // subscription is open, true to false is sent; switching from A to open B reports false to
        // true, because the old value is derived from the new one.
        if(wasDispatched) {
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this,
                    "isCurrentlySubscribed",
                    !hasActiveSubscription,
                    hasActiveSubscription));
        }
    }

    public void persist() {
        try {
            // Subscriptions are written before folios, and both maps are loaded first if needed;
            // an SQLException from any write stops the remaining writes.
            for(Subscription subscription : _getSubscriptions().values()) {
                subscription.persist();
            }

            for(Folio folio : _getFolios().values()) {
                folio.persist();
            }
        } catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
