/*
 * Bridges native library operations to a JavaScript transactionManager object. Requests from
 * JavaScript create and control operations, and the operations' signals become JSON updates sent
 * back. add maps a transaction type to an OperationFactory call, records the operation and
 * announces it; call finds an operation by the id embedded in the request path and starts, pauses,
 * resumes, cancels or suspends it. registerSignalHandler keeps each operation in _allOperations
 * and attaches the handlers built by init, so init, run from onActivate, must come before any
 * registration. State changes, download progress and removal are reported under
 * _allTransactions['id']; removal also sends any error code and drops the operation from the map.
 */
package com.apple.fashion.jsapi;

import android.app.Activity;

import com.apple.fashion.LibraryActivity;
import com.apple.fashion.MainApplication;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.exceptions.EntitlementException;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.BaseFolioDownload;
import com.apple.fashion.library.operation.FolioArchive;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.FolioDownloadProgress;
import com.apple.fashion.library.operation.FolioPurchase;
import com.apple.fashion.library.operation.FolioUpdate;
import com.apple.fashion.library.operation.GetFolioInfo;
import com.apple.fashion.library.operation.LibraryUpdate;
import com.apple.fashion.library.operation.LoadPreview;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.library.operation.OperationManager;
import com.apple.fashion.library.operation.OperationOwner;
import com.apple.fashion.library.operation.OperationState;
import com.apple.fashion.library.operation.ViewFolio;
import com.apple.fashion.library.operation.exceptions.DistributionException;
import com.apple.fashion.library.operation.exceptions.FolioDownloadException;
import com.apple.fashion.library.operation.exceptions.ManifestRetrievalFailedException;
import com.apple.fashion.library.operation.exceptions.MetadataRetrievalFailedException;
import com.apple.fashion.library.operation.exceptions.NetworkUnavailableException;
import com.apple.fashion.library.operation.exceptions.OperationException;
import com.apple.fashion.library.operation.exceptions.PartDownloadException;
import com.apple.fashion.library.operation.exceptions.PurchasingException;
import com.apple.fashion.library.operation.exceptions.SectionDownloadException;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 This class extends JSAPI service and will passes information to Javascript via "transactionManager" object instantiated in Javascript.
 It will be triggered by the signal emitted by Operation object.
 */
@Singleton
public class TransactionApi extends JsApiService
{
    /**
     * The five injected fields are set by TransactionApi$$InjectAdapter after construction, so
     * they are still null inside the constructor.
     */
    @Inject
    OperationFactory _libraryOperationFactory;
    
    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    OperationManager _operationManager;

    @Inject
    BackgroundExecutor _executor;

    
    /**
     * Non-download operations share these two handlers; both are null until init runs.
     */
    private Signal.Handler<Operation<Void>> _operationRemovedHandler;
    private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;

    /**
     * One instance of each handler is shared by every registered BaseFolioDownload, which is why
     * onOperationRemove can detach these very objects.
     */
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
    
    // <operationId, operation>
    protected Map<String,Operation<?>> _allOperations = new HashMap<String,Operation<?>>();

    @Inject
    public TransactionApi ()
    {
    }

    @Override
    public String getName ()
    {
        // Root of every path sent to JavaScript; call relies on request paths that begin with this
        // name followed by ._allTransactions['.
        return "transactionManager";
    }
    
    @Override
    public JSONObject onActivate ()
    {
        // Builds fresh handler objects on each activation; registration uses whatever handler
        // objects exist at that moment, so this must run before any operation is registered.
        init ();

        return super.onActivate();
    }

    private void init ()
    {
        // The Operation<Void> handlers forward to the same Operation<?> methods as the download
        // handlers; only the signal types differ.
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> signalData) {
                onOperationRemove(signalData);
            }
        };
        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> signalData) {
                onOperationStateChange(signalData);
            }
        };
        // Download removal goes through onOperationRemove, which sees a BaseFolioDownload and
        // detaches all three download handlers.
        _downloadCompleteHandler =  new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
                onOperationRemove(op);
            }
        };
        _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> signalData) {
                onOperationStateChange(signalData);
            }
        };
        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
            // The last sent value is kept per download by the handler object, and the one handler
            // is attached to every download that gets registered.
            private final Map<Operation<?>, Integer> _lastProgress =
                    Collections.synchronizedMap(new WeakHashMap<Operation<?>, Integer>());
            
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
                try {
                    final FolioDownloadProgress progress = op.getProgress();
                    // Progress is in tenths of a percent: 512 of 1000 bytes gives 512, so a
                    // message goes out only when this integer changes. The first dispatch for an
                    // operation has no stored value and sends.
                    final int currentProgress = (int) (progress.getBytesDownloaded() * 1000.0 / progress.getTotalBytes());
                    // WeakHashMap keys let a stored value disappear once nothing else references
                    // the operation.
                    final Integer lastProgress = _lastProgress.get(op);
                    if (lastProgress == null || currentProgress != lastProgress) {
                        // only update when the progress has changed by at least 0.1%
                        _lastProgress.put(op, currentProgress);
                        final JSONObject json = new JSONObject();
                        json.put("step", getDownloadStep(op));
                        // The sent value is a percentage with decimals, 51.2 for the example
                        // above, while the comparison uses the coarser per-mille integer.
                        json.put("progress", normalizeProgress(progress));
                        sendTransactionUpdate(json, op);
                    }
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
    }
    
    /**
     * Returns the current initialization JSONObject.
     * @return The initialization JSONObject.
     */
    @Override
    protected JSONObject getInitJson () {

        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("path",getName());
            JSONObject update = new JSONObject();
            JSONArray transactions = new JSONArray();
            // Iterates over a copy of the manager's current operations. Each Folio-owned operation
            // is described to JavaScript and hooked up for later signals; operations with any
            // other owner are left out.
            for (Operation op : new ArrayList<Operation<?>>(_operationManager.getCurrentOperations().values())) {
                OperationOwner owner = op.getOwner();
                if (owner != null && owner instanceof Folio) {
                    Folio folio = (Folio)owner;
                    JSONObject opProps = getOperationPropsJSON(op);
                    opProps.put("id",op.getId());
                    opProps.put("folio", folio.getId());
                    // Operation classes that getOperationType does not list get an empty string
                    // here.
                    opProps.put("type", getOperationType(op));
                    transactions.put(opProps);
                    // This also puts the operation into _allOperations, so call can control
                    // operations that already existed before activation.
                    registerSignalHandler(op.getId(), op); 
                }
            }
            update.put("_allTransactions", transactions);
            data.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE,e);
            // Any JSON failure discards the partial object, and null is returned instead.
            data = null;
        }
        
        return data;
    }
    
    /**
     * Called when JavaScript code has asked for an action to be performed.
     */
    @Override
    protected void add (JsApiAction action)
    {
        try
        {
            Operation<?> op = null;
            // type and id are required: a missing one makes getString throw, the catch below logs
            // it, and no remove signal is sent. folio is optional, and optString gives an empty
            // string when it is absent.
            String type = action.data.getString("type");
            String id = action.data.getString("id");
            String folioId = action.data.optString("folio");
            JSONObject json = action.data;
            Folio folio = null;
            if(!Strings.isNullOrEmpty(folioId))
            {
                // An unknown folio id leaves folio null, so no folio-based type below creates an
                // operation.
                folio = _libraryModel.getFolios().get(folioId);
            }
            
            if (type.equals("LibraryUpdateTransaction")) {
                // Library-wide types are created only while the library model has no
                // state-changing operation running.
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    op = _libraryOperationFactory.createUpdate(id, _libraryModel);
                }
            }else if (type.equals("PreviewImageTransaction")) {
                if(folio!=null)
                {
                    // Missing isPortrait, width or height default to false, 0 and 0, so a request
                    // without isPortrait loads the landscape preview.
                    boolean isPortrait = action.data.optBoolean("isPortrait");
                    int width = action.data.optInt("width");
                    int height = action.data.optInt("height");
                    op = _libraryOperationFactory.createLoadPreview(id, folio, isPortrait?Orientation.PORTRAIT: Orientation.LANDSCAPE, width, height);
                }
            }else if(type.equals("DownloadTransaction")){
               // Download, update, archive and purchase also need the folio to allow a new
               // state-changing operation.
               if(folio!=null && folio.isNewStateChangingOperationAllowed())
               {
                   op = _libraryOperationFactory.createFolioDownload(id, folio);
               }
                
            }else if(type.equals("ViewTransaction")){
               
               if(folio!=null)
               {
                  op =_libraryOperationFactory.createViewFolio(id, folio);
               }

            }else if(type.equals("UpdateTransaction")){
               
               if(folio!=null && folio.isNewStateChangingOperationAllowed())
               {
                   op = _libraryOperationFactory.createFolioUpdate(id, folio);
               }

            }else if(type.equals("ArchiveTransaction")){
               
               if(folio!=null && folio.isNewStateChangingOperationAllowed())
               {
                   op = _libraryOperationFactory.createFolioArchive(id, folio);
               }

            }else if(type.equals("PurchaseTransaction")){

               if(folio!=null && folio.isNewStateChangingOperationAllowed())
               {
                   Activity currentActivity = MainApplication.getCurrentActivity();
                   // A purchase needs the current activity to be a LibraryActivity; from any other
                   // activity no operation is created.
                   if(currentActivity instanceof LibraryActivity)
                   {
                       op = _libraryOperationFactory.createFolioPurchase(id,folio,(LibraryActivity)currentActivity);
                   }
               }
            }else if(type.equals("UserSigninTransaction")){
                
                if (_libraryModel.getCurrentStateChangingOperation() == null) {
                    String username = action.data.optString("username");
                    String password = action.data.optString("password");
                    String credential = action.data.optString("token");
                    op = _libraryOperationFactory.createSignIn(id, username, password, credential);
                }

             }else if(type.equals("UserSignoutTransaction")){
                 if(_libraryModel.getCurrentStateChangingOperation()==null)
                 { 
                     op = _libraryOperationFactory.createSignOut(id);
                 }
             }else if(type.equals("FolioInfoTransaction")){
               if(_libraryModel.getCurrentStateChangingOperation()==null)
               { 
                   String productId = action.data.optString("productId");
                   op = _libraryOperationFactory.createGetFolioInfo(id, productId,_libraryModel); 
               }
             }else{
                // An unknown type falls through with op still null and is answered by the remove
                // signal below.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
            }
            
            // Order matters: the add message goes out first, then an update with the operation's
            // flags and state and, for downloads, step and progress. When op is null, JavaScript
            // is told to remove the id it sent.
            if(op!=null){
                //add onto registered operations and begin sending signals. 
                registerOperation(id, op, json);
                sendOperationProperties(op);
            }else{
                sendRemoveSignal(id);
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE,e,"Method not found on add action");
        }
    }

    /**
     * Called when JavaScript code has asked for a method to be invoked on an object.
     */
    @Override
    protected void call (JsApiAction action)
    {
        try
        {
            // Path example: transactionManager._allTransactions['abc'] has a 37-character prefix
            // and length 42, so substring(37, 40) gives abc.
            int prefixStart = "transactionManager._allTransactions['".length();  
            int prefixEnd =  action.path.length() - "']".length();
            String operationId = action.path.substring(prefixStart,prefixEnd);
            Operation<?> op = _allOperations.get(operationId);
            String method = action.data.getString("method");
            // A method name other than the five below matches no branch, and nothing is done or
            // logged.
            if(op!=null && method!=null)
            {
                if(method.equals("start"))
                {
                    try {
                        // The operation runs on the injected background executor; a second start
                        // raises DoubleStartException, which is only logged.
                        op.start (_executor);
                    } catch (Operation.DoubleStartException e) {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
                    }
                }else if(method.equals("pause")){
                    // pause, resume, cancel and suspend report refusal by returning false, which
                    // is only logged; any state change that does happen reaches JavaScript through
                    // the state-change handlers.
                    if(!op.pause())
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, method + " failed, operation id =%s", operationId);
                    }
                }else if(method.equals("resume")){
                    if(!op.resume())
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, method + " failed, operation id =%s", operationId);
                    }
                }else if(method.equals("cancel")){
                    if(!op.cancel())
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, method + " failed, operation id =%s", operationId);
                    }
                }else if(method.equals("suspend")){
                    if(!op.suspend())
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, method + " failed, operation id =%s", operationId);
                    }
                }

            }else{
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
            }
         }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE,e,"Method not found on call action");
        }
        
        
    }
    
    /**
     * Registers the signal handlers for the operation.
     * @param operation
     */
    protected void registerSignalHandler(String operationId, Operation<?> operation)
    {
        // The map entry is set before the handlers are attached, and a repeated id replaces the
        // earlier entry.
        _allOperations.put(operationId, operation);
        // Downloads also get the progress handler, besides the removal and state-change handlers;
        // the cast only gives access to their download-typed signals.
        if(operation instanceof BaseFolioDownload){
            BaseFolioDownload fd = (BaseFolioDownload)operation; 
            fd.getRemovedSignal().add(_downloadCompleteHandler);
            fd.getStateChangeSignal().add(_downloadStateChangeHandler);
            fd.getProgressSignal().add(_downloadProgressHandler);
    
        }else{
            // The cast to the raw type lets a handler declared for Operation<Void> be
            // added to a signal typed for Operation<?>. The handler only reads the operation it is
            // given.
            operation.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);
            operation.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);   
        }
    }
    
    /**
     * Registers the op to the TransactionApi and begin sending signals
     * @param op
     * @param json - optional
     * @throws JSONException
     */
    protected void registerOperation(String operationId, Operation<?> op, JSONObject json) throws JSONException{
        // json is optional: with null the operation is registered and listened to, but JavaScript
        // is not told it was added.
        registerSignalHandler(operationId, op);
        if(json!=null){
            sendTransactionAdd(json);
        }
    }
    
    /**
     * Sends the Operation property Transaction update with operation properties. 
     * @param op
     */
    private void sendOperationProperties(Operation<?> op) {
        try {
            sendTransactionUpdate(getOperationPropsJSON(op),op);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE,e);
        }
    }
    
    /**
     * A null operation, or a JSON failure part way through, gives an object holding whatever
     * fields were already set; the result is never null.
     */
    private JSONObject getOperationPropsJSON(Operation<?> op){
       JSONObject result = new JSONObject();
       if(op!=null){
          try {
             result.put("isCancelable", op.isCancelable());
             result.put("isPausable", op.isPausable());
             result.put("isDeterminate", op.isDeterminate());
             result.put("state", getOperationState(op));
             if(op instanceof BaseFolioDownload){
                 
                 //for download, additionally, we will send step and progress
                 result.put("step",getDownloadStep((BaseFolioDownload)op));
                 // Same units as progress updates: a percentage, not the per-mille value used for
                 // throttling.
                 result.put("progress", normalizeProgress((FolioDownloadProgress) op.getProgress()));
            }
          } catch (JSONException e) {
              DpsLog.e(DpsLogCategory.JS_BRIDGE,e);
          }
       }
       return result;
     }
    
    private void operationComplete(Operation<?> op){
        // Removed before anything is sent, so a call that arrives after this point finds no
        // operation.
        _allOperations.remove(op.getId());
        try{
            Throwable exp = op.getThrowable();
            // Without a throwable only the remove message is sent; otherwise an error update goes
            // out first, so JavaScript gets the code before the transaction disappears.
            if(exp!=null){
                JSONObject error = new JSONObject();
                // ViewerException types get specific codes; anything else gets -100 for
                // UnknownHostException and -900 otherwise.
                if(exp instanceof ViewerException)
                {
                   error.put("code", getErrorCode((ViewerException)exp));
                }
                else
                {
                        error.put("code", getGenericErrorCode(exp));
                }
                JSONObject json = new JSONObject();
                json.put("error",error);
                sendTransactionUpdate(json, op);
            }
            sendRemoveSignal(op.getId());

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE,e);
        }
    }
    
    private void sendRemoveSignal(String operationId){
        try
        {
            JSONObject json = new JSONObject();
            json.put("remove",operationId);
            // Addressed to the collection path and not to the transaction's own path, so one
            // message removes the entry by id.
            sendUpdate(json, "_allTransactions");
        }catch(JSONException e){
            DpsLog.e(DpsLogCategory.JS_BRIDGE,e);
        }
        
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Handlers
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void onOperationStateChange(Operation<?> op) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s",op.getState());
        try{
            JSONObject json = new JSONObject();
            json.put("state", getOperationState(op));
            
            // LoadPreview adds the image path and downloads add the step. A completed GetFolioInfo
            // that found a folio lists that folio's id in a one-element array.
            if (op instanceof LoadPreview) {
                json.put("previewImageURL", ((LoadPreview) op).getPreviewImagePath());
            } else if(op instanceof BaseFolioDownload){
                json.put("step", getDownloadStep((BaseFolioDownload) op));
            } else if (op instanceof GetFolioInfo && op.getState().equals(OperationState.COMPLETED) && ((GetFolioInfo) op).getFolio() != null) {
                JSONArray folios = new JSONArray();    
                folios.put(((GetFolioInfo) op).getFolio().getId());
                json.put("folios", folios);
            }
            sendTransactionUpdate(json,op);
        }catch(JSONException e){
            DpsLog.e(DpsLogCategory.JS_BRIDGE,e);
        }
    }
    
    private void onOperationRemove(Operation<?> op){
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", op.getId());
        if(op instanceof BaseFolioDownload){
            // A download that failed without the failure being terminal keeps its handlers, so its
            // later signals are still reported; in every other case they are detached.
            // operationComplete runs either way.
            if(op.getState()!=OperationState.FAILED || op.isFailureTerminal()){
                op.getRemovedSignal().remove((Signal.Handler) _downloadCompleteHandler);
                op.getProgressSignal().remove((Signal.Handler) _downloadProgressHandler);  
                op.getStateChangeSignal().remove((Signal.Handler) _downloadStateChangeHandler);
            }   
        }else{
            if(op.getState()!=OperationState.FAILED || op.isFailureTerminal()){
                op.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
                op.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler);
            }
        }
        
        operationComplete(op);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //Utilities helpers to convert json signals to js methods 
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendTransactionUpdate(JSONObject json,Operation<?> op) throws JSONException
    {
        JSONObject signalProperties = new JSONObject();
        signalProperties.put("update", json);
        // Each update is addressed to the transaction's own slot, e.g. _allTransactions['abc'],
        // and wrapped as {update: json}.
        sendUpdate(signalProperties, "_allTransactions['" +op.getId() + "']");           
    }
    
    /**
     * The message is a notification and will not be used by native, but only javascript
     * @param message
     * @throws JSONException
     */
    private void sendTransactionAdd(JSONObject message) throws JSONException
    {
        // Nothing is sent while the service is inactive; the message must contain an id, or
        // getString throws.
        if (!_active)
            return;

        String msgId = message.getString("id");
        String[] splitId = null;
        String senderMediatorId = null;
        // An id that does not start with Native- is taken to begin with the sending mediator's id:
        // abc-7 gives abc, and the mediator with id abc is skipped. Native ids go to every
        // mediator.
        if (!msgId.startsWith("Native-"))
        {
            splitId = msgId.split("-");
            if (splitId != null && splitId.length > 0)
                senderMediatorId = splitId[0];
        }

        for (JsApiMediator mediator : _mediators)
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", senderMediatorId != null ? senderMediatorId : "null", mediator.getId());
            // don't send the message if it's initiated from this viewer
            if (senderMediatorId != null && senderMediatorId.equals(mediator.getId()))
                continue;

            // Each mediator gets its own array and wrapper, {add: [message]}, at
            // transactionManager._allTransactions.
            JSONArray jsonArray = new JSONArray ();
            jsonArray.put(message);
            JSONObject json = new JSONObject();
            json.put("add",jsonArray);
            mediator.sendJsonUpdate(json, getName() +"._allTransactions");
        }
        

        
    }
    
    //####################### helper private functions #################
    private float normalizeProgress(FolioDownloadProgress progress){
        // Percentage as a float: 256 of 1024 bytes gives 25.0.
        double totalSize = progress.getTotalBytes();
        double downloaded = progress.getBytesDownloaded();
        return (float) (downloaded/totalSize*100.0);
    }

    /**
     * Maps states to the numbers JavaScript expects: initialized 0, paused 100, active 200,
     * completed 400, cancelled and suspended -1. A state that matches none of these stays 0.
     */
    private int getOperationState(Operation<?> op) {
        int state = 0;
        OperationState opState = op.getState();
        if (opState == OperationState.INITIALIZED) {
            state = 0;
        }else if (opState == OperationState.PAUSED) {
            state = 100;
        }else if (opState == OperationState.ACTIVE) {
            state = 200;
        } else if (opState == OperationState.COMPLETED) {
            state = 400;
        } else if (opState == OperationState.FAILED) {
            // A failed download reports 100, the same as paused, while other failed operations
            // report -100.
            if (op instanceof BaseFolioDownload) {
                state = 100;
            } else {
                state = -100;
            }
        }else if(opState == OperationState.CANCELLED) {
            state = -1;
        }else if (opState == OperationState.SUSPENDED) {
            state = -1;
        }
        return state;
    }

    private int getDownloadStep(Operation<FolioDownloadProgress> op) {
        FolioDownloadProgress progress = op.getProgress();
        FolioDownloadProgress.State opState = progress.getState();
        int step = 1;
        // Relies on the declaration order of FolioDownloadProgress.State: states declared before
        // DOWNLOADING give 0, DOWNLOADING itself gives 1, and later states give 2.
        if (opState.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
            step = 0;
        }else if (opState.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
            step = 2;
        } 
        return step;
    }

    
    private String getOperationType(Operation<?> op){
         String type = "";
         
         // The instanceof checks run in order, so an operation that matches two of these classes
         // takes the first type; any other class gets an empty string.
         if(op instanceof FolioDownload)
         {
             type = "DownloadTransaction";
         }else if(op instanceof FolioUpdate){
             type = "UpdateTransaction";
         }else if(op instanceof LoadPreview){
             type = "PreviewImageTransaction";
         }else if(op instanceof LibraryUpdate){
             type = "LibraryUpdateTransaction";
         }else if(op instanceof ViewFolio){
             type = "ViewTransaction";
         }else if(op instanceof FolioArchive){
             type = "ArchiveTransaction";
         }else if(op instanceof FolioPurchase){
             type = "PurchaseTransaction";
         }else if(op instanceof GetFolioInfo){
             type = "FolioInfoTransaction";
         }
        
         return type;
    }
   
    /**
     * Get generic error code based on the specific exception
     * @param exp
     */
    private int getGenericErrorCode(Throwable exp) {
        // -100 for an unknown host, -900 for anything else.
        int code = -900;

        if (exp instanceof UnknownHostException) {
            code = -100;
        }
        return code;
    }
    
    /**
     * Get specific error code based on the specific exception
     * @param exp
     */
    private int getErrorCode(ViewerException exp){
        //default error code
        int code = -150;
        
        // The checks run in order, so an exception matching several of these classes takes the
        // first branch. For DistributionException, INVALID_TICKET gives -150, BAD_RESPONSE or
        // UNEXPECTED_CONTENT_TYPE gives -510, and any other code gives -110.
        if(exp instanceof DistributionException ){
            if(exp.getErrorCode()==ViewerExceptionCode.INVALID_TICKET){
                code = -150;
            }else if(exp.getErrorCode()==ViewerExceptionCode.BAD_RESPONSE||
                    exp.getErrorCode()==ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE){
                code = -510;
            }
            else{
                code = -110;
            }
        }else if(exp instanceof FolioDownloadException){
             // Download errors: entitlement -150, completion not accepted -100, verification -300,
             // unsupported app or folio version -400, storage or space -500, anything else -900.
             switch(exp.getErrorCode()){
                case ENTITLEMENT_VERIFICATION_FAILED: {
                   code = -150;
                   break;
                }
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED: {
                   code = -100;
                   break;
                }
                case DOWNLOAD_VERIFICATION_FAILED:{
                   code = -300;
                   break;
                }
                case APP_VERSION_NOT_SUPPORTED:
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                {
                   code = -400;
                   break;
                }
                case EXTERNAL_STORAGE_ERROR:
                case SD_FILESYSTEM_ERROR:
                case NOT_ENOUGH_SPACE_TO_DOWNLOAD: {
                    code = -500;
                    break;
                }
                default:{
                      code = -900;
                      break;
                }
             }
       }else if(exp instanceof EntitlementException){
            // Only INVALID_CREDENTIALS maps to -150; other entitlement codes give -900.
            switch(exp.getErrorCode()){
                 case INVALID_CREDENTIALS:{
                    code = -150;
                    break;
                 }
                 default:{
                    code = -900;
                     break;
                 }
            }
       }else if(exp instanceof ManifestRetrievalFailedException){
           // Manifest, metadata, section and part retrieval failures all share -510.
           code = -510;
       }
       else if (exp instanceof MetadataRetrievalFailedException){
           code = -510;
       }else if(exp instanceof NetworkUnavailableException)
       {
           code = -100;
       }
       else if(exp instanceof OperationException)
       {
           // Because this comes after the more specific checks, only OperationException instances
           // that matched none of the earlier classes get -900 here.
           code = -900;
       }
       else if(exp instanceof PurchasingException)
       { 
           code = -210;
       }
       else if(exp instanceof SectionDownloadException)
       {
           code = -510;
       }
       
       else if(exp instanceof  PartDownloadException)
       {
           code = -510;
       }
       else
       {
           code = -900;
       }
       
       return code;
   }
     
}
