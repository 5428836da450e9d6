package com.apple.fashion.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

/**
 * Removes an error message when text is entered into the associated view.
 * 
 */
public class ErrorClearingTextWatcher implements TextWatcher {

   /**
    * Set once in the constructor. The error text is kept so the watcher can say which message it
    * clears.
    */
   private String _errorText = null;
   private int _myViewId = -1;
   private AuthenticationFragment _authFragment = null;

   /**
    * Constructor for TextWatcher.
    * 
    * @param authFragment The authentication fragment.
    * @param viewId View ID for which to watch.
    * @param errorText The error text to display - used to know what to clear.
    */
   public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int viewId, String errorText) {
      this._authFragment = authFragment;
      this._myViewId = viewId;
      this._errorText = errorText;
      
      DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", this._myViewId, this._errorText);
   }

   @Override
   public void afterTextChanged(Editable s) {
      // Runs after every edit, not only the first. Passes this watcher along with the view ID and
      // error text, so the fragment gets both the watcher and the message it was created for.
      this._authFragment.clearTransientError(this._myViewId, this, this._errorText);

      DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", this._myViewId, this._errorText);
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   /**
    * Gets the error text this watcher is removing.  
    *
    * @return The error text.
    */
   public String getErrorText(){
      return this._errorText;
   }
}
