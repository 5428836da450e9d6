/*
 * Shows and hides the action bar and system bars for the folio reader, with an auto-hide timer.
 * initWithFolio sets up the action bar and its titles. showHud reveals the bars and starts a
 * three-second timer whose task calls hideHud, and hideHud clears any pending timer. The activity
 * is held weakly, so the init, show, hide and visibility methods skip their work once it is gone.
 * The timer posts onto the activity's content view.
 */
package com.apple.fashion.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.model.Marketplace;
import com.apple.fashion.model.Folio;

import java.lang.ref.WeakReference;

/**
 * Controls the ActionBar and the system UI visibility for the
 * purpose of hiding/showing the heads-up display (HUD).
 */
public class HudViewController
{
    /**
     * Held weakly, so this controller alone does not keep the activity from being collected.
     */
    private final WeakReference<Activity> _activity;
    private final SettingsService _settingsService;

    /**
     * Pending auto-hide task, or null when none is posted; it is changed only inside the
     * synchronized timer methods.
     */
    private Runnable _hudTimerTask = null;

    HudViewController(Activity p_activity, SettingsService p_settingsService) {
        if(p_activity == null) {
            throw new NullPointerException("Expected a non-null activity!");
        }

        _activity = new WeakReference<Activity>(p_activity);
        _settingsService = p_settingsService;
    }

    /**
     * Requests the action bar window feature, which Android accepts only before the content view
     * is set, so this must run before setContentView. The up affordance is enabled for every
     * marketplace but the one checked here.
     */
    public void initWithFolio(Folio p_folio)
    {
        Activity activity = _activity.get();
        if(activity != null) {
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            ActionBar ab = activity.getActionBar();
            if(_settingsService.getMarketplace() != Marketplace.SAMSUNG) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
            ab.setTitle(p_folio.getMagazineTitle());
            ab.setSubtitle(p_folio.getFolioNumber());
        }
    }

    // Hides the HUD after a delay.
    public synchronized void startHudTimer()
    {
        // Cancels any pending task first, so at most one auto-hide is queued; the new one runs
        // after 3000 ms through the content view's message queue.
        stopHudTimer();
        _hudTimerTask = new HudTimerTask(this);
        getContentView().postDelayed(_hudTimerTask, 3000);
    }

    public synchronized void stopHudTimer()
    {
        if(_hudTimerTask != null) {
            getContentView().removeCallbacks(_hudTimerTask);
            _hudTimerTask = null;
        }
    }

    @SuppressLint("InlinedApi")
    public void hideHud()
    {
        Activity activity = _activity.get();
        if(activity != null){
            activity.getActionBar().hide();
        }
        View contentView = getContentView();
        if(contentView != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // On KitKat and later, immersive mode hides both the navigation and status bars
                // while the layout stays stable.
                contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);

                // FLAG_FULLSCREEN is added only while the window has focus.
                if(activity.hasWindowFocus()) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // From Jelly Bean up to KitKat, only the status bar is hidden; below Jelly Bean,
                // only the action bar is hidden.
                contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                if(activity.hasWindowFocus()) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            // The HUD is already hidden, so any pending auto-hide is dropped.
            stopHudTimer();
        }
    }

    @SuppressLint("InlinedApi")
    public void showHud()
    {
        Activity activity = _activity.get();
        if(activity != null) {
            ActionBar ab = activity.getActionBar();
            ab.show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Clears the FLAG_FULLSCREEN that hideHud adds.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        View contentView = getContentView();
        if(contentView != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Keeps the stable full-screen layout flags from hiding but drops the hiding
                // flags, so the bars return without the content being laid out again.
                contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // Each show restarts the three-second auto-hide countdown.
            startHudTimer();
        }
    }

    public boolean hudIsVisible()
    {
        boolean hudIsShowing = false;
        Activity activity = _activity.get();
        if(activity != null) {
            ActionBar ab = activity.getActionBar();
            hudIsShowing = ab.isShowing();
        }

        return hudIsShowing;
    }

    private View getContentView()
    {
        Activity activity = _activity.get();
        // The activity's root content view, or null once the activity is gone.
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    /**
     * Static nested class, so it holds only the controller, which reaches the activity weakly.
     */
    static final class HudTimerTask implements Runnable {
        private final HudViewController _controller;

        HudTimerTask(HudViewController p_controller) {
            _controller = p_controller;
        }
        @Override
        public void run()
        {
            _controller.hideHud();
        }
    }
}
