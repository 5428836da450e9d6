/*
 * FragmentActivity base that logs its resume, pause, destroy and configuration callbacks and
 * tracks MainApplication's current activity. onResume registers the instance after the superclass
 * call. onPause and onDestroy clear the reference before the superclass call, and only while it
 * still points at this instance.
 */
package com.apple.fashion.utils;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

/*
 * Wraps FragmentActivity to provide activity logging and track the current activity
 */
public abstract class DpsFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        // Set only after super.onResume() returns.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    private void clearReferences(){
        // The equality check keeps a newer activity's registration from being cleared by this one.
        if (this.equals(MainApplication.getCurrentActivity()))
            MainApplication.setCurrentActivity(null);
    }
}
