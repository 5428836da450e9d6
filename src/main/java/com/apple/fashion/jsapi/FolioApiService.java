/*
 * Base class for bridge services that mirror Folio model state to JavaScript. A subclass calls
 * init to build two signal handlers. It then uses addFolioSignals and removeFolioSignals to attach
 * them to each folio's changed signal and to the add and remove signals of its current-operations
 * map; init must come first or null handlers get registered. Property changes are translated
 * through FOLIO_PROP_NAME_MAP and getFolioJsonValue into a partial JSON object, while operation
 * changes produce a full currentTransactions list. Both kinds of update go to the subclass's
 * sendFolioUpdate, and getFolioJson builds the complete snapshot.
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.operation.BaseFolioDownload;
import com.apple.fashion.library.operation.FolioArchive;
import com.apple.fashion.library.operation.FolioPurchase;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationOwner;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.signal.Signal;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

    /**
     * A change to any of these native properties can alter the derived numeric state, so
     * onFolioChanged recomputes and sends "state" whenever one of them appears in a batch.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList("currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase");

    /**
     * Keys are native property names as reported by PropertyChange and understood by
     * getFolioJsonValue; values are the names JavaScript sees. Some names differ: "isFree" is sent
     * as "broker" with a store string, "description" as "folioDescription", "storeDescription" as
     * "description". Because this is a HashMap, getFolioJson visits the keys in no fixed order.
     */
    protected static final Map<String,String> FOLIO_PROP_NAME_MAP = new HashMap<String,String>() {{
        put("id", "id");
        put("downloadSize", "downloadSize");
        put("magazineTitle", "title");
        put("canDownload", "isDownloadable");
        put("isViewable", "isViewable");
        put("canArchive", "isArchivable");
        put("canUpdate", "isUpdatable");
        put("productId", "productId");
        put("folioNumber", "folioNumber");
        put("date", "publicationDate");
        put("description", "folioDescription");
        put("price", "price");
        put("filter", "filter");
        put("targetDimensions", "targetDimensions");
        put("canPurchase", "isPurchasable");
        put("entitlementType", "entitlementType");
        put("hasSections", "hasSections");
        put("isFree", "broker");
        put("isCompatible", "isCompatible");
        put("state", "state");
        put("currentTransactions", "currentTransactions");
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription", "description");
    }};

    /**
     * The same handler instances must be passed to both add and remove, so they are kept in
     * fields; they stay null until init runs.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    protected void init() {

        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {

            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                onFolioChanged(changes);
            }
        };

        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {

            @Override
            public void onDispatch(List<Operation<?>> operations) {
                onFolioCurrentOperationsChanged(operations);
            }
        };
    }

    protected void onFolioChanged(List<PropertyChange<Folio>> changes) {

        try {

            JSONObject folioProps = new JSONObject();
            boolean stateChanged = false;
            // Only the first change supplies the folio; every later change in the batch is valued
            // and summarised against that same object.
            Folio folio = null;

            for (PropertyChange<Folio> propertyChange : changes) {

                if (folio == null) {
                    folio = propertyChange.getChangedObject();
                }

                String jsPropName = FOLIO_PROP_NAME_MAP.get(propertyChange.getPropertyName());
                // The change's new value is preferred for plain properties, while derived ones are
                // recomputed from the folio; a name missing from the map, or a null value, is left
                // out of the update.
                Object jsPropValue = getFolioJsonValue(folio, propertyChange.getPropertyName(), propertyChange.getNewValue());

                if (jsPropName != null && jsPropValue != null) {

                    folioProps.put(jsPropName, jsPropValue);
                }

                if (FOLIO_STATE_PROPERTIES.contains(propertyChange.getPropertyName())) {

                    stateChanged = true;
                }

                // if the entitlement type has changed, push the 3rd party flag too
                if ("entitlementType".equals(propertyChange.getPropertyName())) {

                    // isThirdPartyEntitled is derived from the entitlement type, so it is
                    // refreshed whenever the type changes even if no change for it was reported.
                    folioProps.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
                }

                // if free has changed, push the price and the entitlement type too
                if ("isFree".equals(propertyChange.getPropertyName())) {

                    // Both price and entitlement type depend on isFree: a free folio shows the
                    // localized free price and, with no type set, entitlement code 1.
                    folioProps.put("price", getFolioJsonValue(folio, "price", null));
                    folioProps.put("entitlementType", getFolioJsonValue(folio, "entitlementType", null));
                }
            }

            // if one of the many related state properties has changed we push an up to date state
            if (stateChanged) {

                // getFolioState returns null while an archive runs, and org.json's put with a null
                // value removes the key, so no state is sent in that case.
                folioProps.put("state", getFolioState(folio));
            }

            // push the changes to JS
            if (folio != null && folioProps.length() > 0) {

                sendFolioUpdate(folioProps, folio);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    protected void onFolioCurrentOperationsChanged(List<Operation<?>> operations) {

        // An empty list is ignored, and the first operation's owner decides which folio is
        // updated; owners other than Folio are ignored.
        if (operations.size() > 0) {

            OperationOwner owner = operations.get(0).getOwner();

            if (owner instanceof Folio) {

                Folio folio = (Folio)owner;

                JSONArray currentTransactions = new JSONArray();

                // The ids come from the folio's whole current-operations map rather than from the
                // operations just passed in, so JavaScript always gets the complete set after each
                // add or remove.
                for (String transactionId : folio.getCurrentOperations().keySet()) {

                    currentTransactions.put(transactionId);
                }

                JSONObject folioProps = new JSONObject();
                try {

                    folioProps.put("currentTransactions", currentTransactions);

                    sendFolioUpdate(folioProps, folio);

                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    /**
     * Registers the change handler and one operations handler on both add and remove signals; a
     * null folio is ignored.
     */
    protected void addFolioSignals(Folio folio) {

        if (folio != null) {

            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Must be given the same folio that was registered, so the stored handler instances are
     * detached from its signals; null is ignored.
     */
    protected void removeFolioSignals(Folio folio) {

        if (folio != null) {

            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    protected abstract void sendFolioUpdate(JSONObject folioJson, Folio folio) throws JSONException;

    /**
     * Every mapped property is read straight from the folio; a property whose value comes back
     * null is omitted, because put with null removes the key. The "type" entry tags the object as
     * a Folio.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {

        JSONObject folioJson = new JSONObject();

        folioJson.put("type", "Folio");

        for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {

            String nativePropName = entry.getKey();
            Object jsPropValue = getFolioJsonValue(folio, nativePropName, null);

            String jsPropName = entry.getValue();
            folioJson.put(jsPropName, jsPropValue);
        }

        return folioJson;
    }

    protected String getFolioBroker(Folio folio) {

        return folio.isFree() ? "noChargeStore" : "appleStore";
    }

    /**
     * An in-progress download gives 201, a purchase 101, and an archive returns null. Otherwise
     * the checks run in order: installed 1000, downloadable 200, purchasable 100, else 50. For
     * example, a folio with no operation that is both downloadable and purchasable gets 200,
     * because canDownload is checked first.
     */
    protected Integer getFolioState(Folio folio) {

        Integer state = 0;
        Operation op = folio.getCurrentStateChangingOperation();

        if (op != null) {

            if (op instanceof BaseFolioDownload) {

                state = 201;

            } else if (op instanceof FolioPurchase) {

                state = 101;

            } else if (op instanceof FolioArchive) {

                // no state is reported while the folio is being archived
                return null;
            }
        }

        // Also reached when the current operation is of some other type, which leaves state at 0
        // and falls back to the folio's flags.
        if (state == 0) {

            if (folio.isInstalled()) {

                state = 1000;

            } else if (folio.canDownload()) {

                state = 200;

            } else if (folio.canPurchase()) {

                state = 100;

            } else {

                state = 50;
            }
        }

        return state;
    }

    /**
     * Codes are free 1, receipt 2, subscription 3, integrator 4, promotion 5. An unrecognised
     * non-empty type gives 0. A null or empty type gives 1 when the folio is free and 0 otherwise.
     */
    protected int getFolioEntitlementType(Folio folio) {

        String entitlementType = folio.getEntitlementType();
        if (!Strings.isNullOrEmpty(entitlementType)) {
            if (entitlementType.equals("free")) {

                return 1;

            } else if (entitlementType.equals("receipt")) {

                return 2;

            } else if (entitlementType.equals("subscription")) {

                return 3;

            } else if (entitlementType.equals("integrator")) {

                return 4;

            } else if (entitlementType.equals("promotion")) {

                return 5;
            }
        } else if (folio.isFree()) {

            return 1;
        }

        return 0;
    }

    /**
     * Free folios report the localized price_free string instead of their own price.
     */
    protected String getFolioPrice(Folio folio) {

        return folio.isFree() ? MainApplication.getAppContext().getResources().getString(R.string.price_free) : folio.getPrice();
    }

    /**
     * For plain properties a non-null value (such as a PropertyChange's new value) is returned as
     * is, and the folio is read only when value is null. hasSections, isFree, price,
     * entitlementType, state, currentTransactions and isThirdPartyEntitled ignore the passed value
     * and are always derived from the folio. Unknown names return null.
     */
    protected Object getFolioJsonValue(Folio folio, String propName, Object value) {

        if (propName.equals("id")) {

            if (value == null) value = folio.getId();

        } else if (propName.equals("downloadSize")) {

            if (value == null) value = folio.getDownloadSize();

        } else if (propName.equals("magazineTitle")) {

            if (value == null) value = folio.getMagazineTitle();

        } else if (propName.equals("canDownload")) {

            if (value == null) value = folio.canDownload();

        } else if (propName.equals("isViewable")) {

            if (value == null) value = folio.isViewable();

        } else if (propName.equals("canArchive")) {

            if (value == null) value = folio.canArchive();

        } else if (propName.equals("canUpdate")) {

            if (value == null) value = folio.canUpdate();

        } else if (propName.equals("canPurchase")) {

            if (value == null) value = folio.canPurchase();

        } else if (propName.equals("productId")) {

            if (value == null) value = folio.getProductId();

        } else if (propName.equals("folioNumber")) {

            if (value == null) value = folio.getFolioNumber();

        } else if (propName.equals("date")) {

            // Dates are sent as epoch milliseconds. A passed value that is not a Date is discarded
            // in favour of the folio's own date, or null when the folio has none.
            if (value != null && value instanceof Date) {

                value = ((Date)value).getTime();
            } else {
                value = folio.getDate() != null ? folio.getDate().getTime() : null;
            }

        } else if (propName.equals("description")) {

            if (value == null) value = folio.getDescription();

        } else if (propName.equals("filter")) {

            if (value == null) value = folio.getFilter();

        } else if (propName.equals("targetDimensions")) {

            // Dimensions are sent as their toString text, or null when the folio has none.
            if (value == null) value = folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString();

        } else if (propName.equals("isCompatible")) {

            if (value == null) value = folio.isCompatible();

            // hasSections is always reported as false
        } else if (propName.equals("hasSections")) {

            value = false;

        } else if (propName.equals("isFree")) {

            value = getFolioBroker(folio);

        } else if (propName.equals("price")) {

            value = getFolioPrice(folio);

        } else if (propName.equals("entitlementType")) {

            value = getFolioEntitlementType(folio);

        } else if (propName.equals("state")) {

            value = getFolioState(folio);

        } else if (propName.equals("currentTransactions")) {

            value = new JSONArray();
            for (String transactionId : folio.getCurrentOperations().keySet()) {

                ((JSONArray) value).put(transactionId);
            }

        } else if (propName.equals("isThirdPartyEntitled")) {

            // True only for the exact type "integrator"; a null type gives false.
            value = "integrator".equals(folio.getEntitlementType());

        } else if (propName.equals("storeDescription")) {

            if (value == null) value = folio.getStoreDescription();

        } else {

            // if the prop iteration finds no match, nullify the value so no object is positively returned
            value = null;
        }

        return value;
    }

}
