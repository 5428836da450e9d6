/*
 * Turns a tree of overlay actions into Runnables: parallel and sequence groups become tasks that
 * recursively build their children, sleeps become timed waits, links are opened on the UI thread,
 * and every other action is handed to a target view. Children of a group are built with
 * isGroupedAction true, so their simple actions block until the target reports done or cancel.
 * Cancellation travels upward as a CancellationException, raised from an interrupted wait or a
 * cancelled delegate, and group tasks catch it to stop all further rounds.
 */
package com.apple.fashion.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.analytics.UrlDestination;
import com.apple.fashion.content.overlays.IOverlayView;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.BaseOverlayAction;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.OpenLinkAction;
import com.apple.fashion.foliomodel.OverlayAction;
import com.apple.fashion.foliomodel.OverlayActionGroup;
import com.apple.fashion.foliomodel.SleepOverlayAction;
import com.apple.fashion.foliomodel.parser.OverlayType;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Creates the 'tasks' corresponding to any {@link BaseOverlayAction}.
 * See {@link #createTaskForAction(BaseOverlayAction, IOverlayView, String, OnEventOverlayBinding.Type, OverlayBindingActionService)}
 */
public class OverlayActionTasks {

    /**
     * isGroupedAction is true only for children of a group; it decides whether a simple action
     * waits for the target's completion report. The OverlayAction branch comes last, so it only
     * catches actions none of the earlier checks matched.
     */
    private static Runnable internalCreateTaskForAction(BaseOverlayAction action,
                                                                            IOverlayView sender,
                                                                            String bindingId,
                                                                            OnEventOverlayBinding.Type event,
                                                                            OverlayBindingActionService service,
                                                                            boolean isGroupedAction) {
        Runnable r = null;
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup)action;
            OverlayActionGroup.Type groupType = group.type;
            if (groupType == OverlayActionGroup.Type.PARALLEL) {
                // A single action run once behaves the same as the action alone, so no group task
                // is built; isGroupedAction is passed through unchanged. A group type other than
                // PARALLEL or SEQUENCE leaves r null.
                if (group.actions != null && group.actions.size() == 1 && group.loopCount == 1) {
                    //optimize - unroll singleton parallel groups by executing the first action directly
                    return internalCreateTaskForAction(group.actions.get(0), sender, bindingId, event, service, isGroupedAction);
                } else {
                    r = new ParallelActionTask(group, sender, bindingId, event, service);
                }
            } else if (groupType == OverlayActionGroup.Type.SEQUENCE) {
                r = new SequenceActionTask(group, sender, bindingId, event, service);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepAction = (SleepOverlayAction)action;
            // Loops collapse into one sleep; a loop count of zero or below counts as one. Example:
            // timeInMs 500 with loopCount 3 sleeps 1500 ms, and loopCount 0 sleeps 500 ms.
            int loops = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
            r = new SleepActionTask(sleepAction.timeInMs * loops);
        } else if (action instanceof OpenLinkAction) {
            r = new OpenLinkActionTask((OpenLinkAction)action, bindingId);
        } else if (action instanceof OverlayAction) {
            r = new SimpleActionTask((OverlayAction)action, sender, event, service, isGroupedAction);
        }
        
        // A null or unsupported action yields null; the group constructors skip null children.
        if (r == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, 
                     "Asked to create unsupported action %s",
                     action != null ? action.getClass().getName() : "null");
        }
        
        return r;
    }

    /**
     * Switch over the type of action and create a suitable task for it, or null if it is an unsupported type.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action,
                                               IOverlayView sender,
                                               String bindingId,
                                               OnEventOverlayBinding.Type event,
                                               OverlayBindingActionService service) {
        // Top-level actions are not grouped, so a simple action here returns as soon as
        // executeAction does.
        return internalCreateTaskForAction(action, sender, bindingId, event, service, false);
    }

    /**
     * An interrupt ends the sleep with a CancellationException, which stops the enclosing group's
     * loops.
     */
    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(_timeInMs);
            } catch (InterruptedException ie) {
                throw new CancellationException();
            }
        }
    }

    public static class OpenLinkActionTask implements Runnable {

        @Inject TrackerService _trackerService;
        @Inject FileUtils _fileUtils;
        @Inject FolioViewModel _folioViewModel;
        @Inject NavigationController _navigationController;
        @Inject ExternalIntentHandler _externalIntentHandler;
        @Inject ThreadUtils _threadUtils;
        
        private final Uri _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            // Injection must come first: resolving a relative link below reads _fileUtils and
            // _folioViewModel.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            
            // relative links are resolved against the folio's HTMLResources folder
            if (action.uri != null && action.uri.getScheme() == null) {
                File htmlResourcesFile = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResourcesFile.getAbsolutePath()));
            } else {
                _uri = action.uri;
            }
            
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {
            // Dialogs and navigation are posted to the UI thread, so run may return before the
            // link is handled and the task can finish while a confirmation dialog is still open.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String scheme = _uri != null ? _uri.getScheme() : null;
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    } else {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // The click is tracked before any confirmation, so it is recorded even if
                        // the user then cancels.
                        if (UriUtils.isHttpUri(_uri)) {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }
                        // Confirmation is asked only for links opened outside the app when the
                        // action requests it; with no current activity the link is not opened at
                        // all.
                        if (!_openInApp && _requestConfirmation) {
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.external_link_title);
                                builder.setMessage(R.string.external_link_message);
                                builder.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openUri();
                                    }
                                });
                                // A null listener makes the cancel button just dismiss the dialog.
                                builder.setNegativeButton(R.string.alert_button_cancel, null);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        } else {
                            openUri();
                        }
                    }
                }
            });
 
        }
        
        private void openUri() {
            _navigationController.handleUri(_uri, _openInApp);
        }
    }
    
    /**
     * Runs a plain action against a target view, resolved when the task runs rather than when it
     * is built.
     */
    private static class SimpleActionTask implements Runnable {

        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;
        private final OverlayBindingActionService _bindingService;

        SimpleActionTask(OverlayAction action,
                         IOverlayView sender,
                         OnEventOverlayBinding.Type event,
                         OverlayBindingActionService service,
                         boolean forGroup) {
            this._bindingService = service;
            this._action = action;
            this._sender = sender;
            this._forGroup = forGroup;
            this._event = event;
        }

        @Override
        public void run() {
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate;
            // grouped actions wait for the target to report completion
            if (_forGroup) {
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }
            
            // For grouped actions await blocks until the target calls done or cancel; a target
            // that calls neither keeps the worker blocked until it is interrupted.
            target.executeAction(_action, delegate, _event);
            delegate.await();
            // The exception propagates to the enclosing group, which stops its remaining actions
            // and loops.
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            // A named target is looked up only when the sender has an article; otherwise,
            // including when the action names no target, the sender itself is used if it can
            // execute actions. A lookup that finds no action target makes run do nothing.
            if (_sender.getArticle() != null && _action.target != null) {
                View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (view instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget)view;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                return (IOverlayActionTarget)_sender;
            }

            return null;
        }
    }

    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {

        public void await();

        public boolean isCanceled();
    }

    /**
     * Ignores both callbacks and never reports cancellation, so a top-level action cannot abort
     * anything.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void cancel() {
        }

        @Override
        public void done() {
        }

        @Override
        public void await() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * A latch of one is released by either done or cancel, whichever comes first; later calls have
     * no further effect on the wait.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {

        private final CountDownLatch _flag = new CountDownLatch(1);
        private volatile boolean _canceled = false;

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException ie) {
                // An interrupt, as from cancelling the scheduled future, is reported the same way
                // as a cancelled action.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before the latch is released, so once await returns isCanceled
            // already shows whether cancel caused it.
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }

    }

    public static class ParallelActionTask implements Runnable {

        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;
        
        @Inject BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(OverlayActionGroup group,
                            IOverlayView sender,
                            String bindingId,
                            OnEventOverlayBinding.Type event,
                            OverlayBindingActionService service) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
            this._group = group;
            // A group with no actions, or only unsupported ones, leaves the list empty and run
            // only logs.
            if (_group.actions != null)
            for (BaseOverlayAction action : _group.actions) {
                Runnable task = OverlayActionTasks.internalCreateTaskForAction(action, sender, bindingId, event, service, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A loop count of zero runs nothing. A positive count submits every round at
                    // once without waiting, so with 2 tasks and loopCount 3 six runnables are
                    // queued and run returns while they may still be running.
                    int loopCount = _group.loopCount;
                    // a negative loop count repeats forever, waiting for each round to finish
                    if (loopCount < 0) {
                        // This loop ends only through a CancellationException from an interrupted
                        // wait in runActionsAndWait.
                        for (;;) {
                            runActionsAndWait();
                        }
                    } else {
                        for (; loopCount > 0; --loopCount) {
                            runActions();
                        }
                    }
                } catch (CancellationException ce) {
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", this._group.toString());
        }

        /**
         * Starts every child on the background executor and blocks until all have finished, so
         * rounds never overlap.
         */
        private void runActionsAndWait() throws CancellationException {
            final CountDownLatch done = new CountDownLatch(_tasks.size());
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // Counting down in finally keeps the latch reaching zero even when a
                            // child throws, such as a cancelled simple action.
                            done.countDown();
                        }
                    }
                });
            }
            try {
                done.await();
            } catch (InterruptedException ie) {
                throw new CancellationException();
            }
        }

        private void runActions() throws CancellationException {
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        task.run();
                    }
                });
            }
        }
    }

    /**
     * Runs its children one after another on the calling thread; since children are built as
     * grouped, each simple action waits for its target before the next begins.
     */
    private static class SequenceActionTask implements Runnable {

        private final List<Runnable> _tasks = new ArrayList<Runnable>();
        private final OverlayActionGroup _group;

        SequenceActionTask(OverlayActionGroup group,
                           IOverlayView sender,
                           String bindingId,
                           OnEventOverlayBinding.Type event,
                           OverlayBindingActionService service) {
            this._group = group;
            if (_group.actions != null)
            for (BaseOverlayAction action : _group.actions) {
                Runnable task = OverlayActionTasks.internalCreateTaskForAction(action, sender, bindingId, event, service, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A loop count of zero runs nothing; a negative count repeats until a child
                    // throws CancellationException, which also cuts short the current round.
                    int loopCount = _group.loopCount;
                    // a negative loop count repeats forever
                    if (loopCount < 0) {
                        for (;;) {
                            runActions();
                        }
                    } else {
                        for (; loopCount > 0; --loopCount) {
                            runActions();
                        }
                    }
                } catch (CancellationException ce) {
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", this._group.toString());
        }

        private void runActions() throws CancellationException {
            for (Runnable task : _tasks) {
                task.run();
            }
        }
    }
}
