/*
 * Activity that hosts a single retained in-app browser fragment. It keeps its reference to that
 * fragment across recreation by saving it in the instance state under the browser_fragment key.
 */
package com.apple.fashion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.apple.fashion.utils.DpsFragmentActivity;
import com.apple.fashion.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity {
    
    private Fragment _fragment = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);
        // On first creation there is no saved state, so the fragment is added. After recreation
        // the saved reference is restored, and a new fragment is added only if none was saved.
        if (savedInstanceState == null) {
            addFragment();
        } else {
            _fragment = this.getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
            if (_fragment == null) {
                addFragment();
            }
        }
    }

    private void addFragment() {

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        _fragment = new InAppBrowserFragment();
        _fragment.setRetainInstance(true);
        transaction.add(R.id.inbrowser_container, _fragment, "browser_fragment");
        transaction.commit();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Only a non-null fragment is stored, and onCreate reads it back under the same key.
      if (_fragment != null)
        this.getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
    }

}
