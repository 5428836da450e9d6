/*
 * Lets the user browse directories under external storage and open one as a folio. A text field
 * holds the current path relative to the storage root. Every change to that text, whether typed,
 * set by the back button or set by tapping a row, rescans that directory's subdirectories and
 * refreshes the list. Tapping a row whose directory holds a Folio.xml hands it to the injected
 * FolioOpenController; tapping any other row navigates into it. The current path lives in a static
 * field, so it survives across activity instances in the same process.
 */
package com.apple.fashion.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.FolioOpenController;
import com.apple.fashion.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity {

	/**
	 * Path relative to the external storage root. It is shared by all instances, so a reopened
	 * browser starts where the last one stopped.
	 */
	private static String _baseDirectory = "/";
	/**
	 * Stays null until the first successful scan; every reader treats null as an empty list.
	 */
	private List<File> _folioDirectories = null;
	private Object _dataHandle = new Object();
	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;
	private EditText _edit = null;
	private Button _backButton = null;

	@Inject FolioOpenController _folioOpenController;
    @Inject TrackerService _trackerService;

	public SdcardBrowserActivity() {
        // Injecting in the constructor means both injected fields are set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The adapter must exist before setBaseDirectory, which notifies it after scanning.
		_adapter = new FolioListAdapter();
		setBaseDirectory(_baseDirectory);
		
		_listView = new FolioListView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_listView.setLayoutParams(lp);
		_view = new FolioListLayout(this);
		_listView.setAdapter(_adapter);
		_view.addView(_listView);
		setContentView(_view);
		// _edit is only created inside the FolioListLayout constructor, so this call must come
		// after _view is built. It moves the cursor to the end of the restored path.
		_edit.setSelection(_edit.getText().length());
	}
	
	public void setBaseDirectory(String baseDirectory) {
		SdcardBrowserActivity._baseDirectory = baseDirectory;
		buildDirectoryList();
		_adapter.notifyDataSetChanged();
	}	
	
	private void buildDirectoryList() {
		// Rebuilding the list is serialized on a private lock object.
		synchronized (_dataHandle) {
			String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File parentDirectory = new File(externalStoragePath + "/" + _baseDirectory);
			// When the path is missing or is not a directory, only an error is logged, and the
			// list from the previous scan stays shown. The same happens when listFiles returns
			// null.
			if (parentDirectory.exists()) {
				if (parentDirectory.isDirectory()) {
					File fileList[] = parentDirectory.listFiles();
					if (fileList != null) {
						_folioDirectories = new ArrayList<File>();
						for (File file : fileList) {
							if (file != null && file.isDirectory()) {
								_folioDirectories.add(file);
							}
						}
						// Files compare by path name, so rows appear in lexicographic order.
						Collections.sort(_folioDirectories);
					}
				} else {
					DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", parentDirectory);
				}
			} else {
				DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", parentDirectory);
			}
		}
	}
	
	public void onFileSelected(File file) {
		boolean hasFolio = false;
		File files[] = file.listFiles();
		if (files != null) {
			for (File currentFile : files) {
				if (currentFile != null) {
					// The name is matched ignoring case, so a file named folio.xml also counts.
					if ("Folio.xml".compareToIgnoreCase(currentFile.getName()) == 0) {
						hasFolio = true;
					}
				}
			}
		}
		if (hasFolio) {
			_folioOpenController.openFolio(file);
		} else {
			String newPath = file.getAbsolutePath();
			String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Example: with storage root /sdcard, tapping /sdcard/Folios/A sets the text to
			// /Folios/A. The text watcher then rescans that directory.
			_edit.setText(newPath.replace(externalPath, ""));
		}
	}
	
	public class FolioListView extends ListView {
		
		public FolioListView(Context context) {
			super(context);
			init();
		}
		
		private void init() {		
			setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView,
						int position, long id) {
					// The position is checked against the current list, which a rescan may have
					// replaced after the row was drawn.
					if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) {
						File file = _folioDirectories.get(position);
						onFileSelected(file);
					}
				}
			});
		}		
	}
	
	public class FolioListLayout extends LinearLayout {
		public FolioListLayout(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			this.setOrientation(LinearLayout.VERTICAL);
			AbsListView.LayoutParams mainParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			this.setLayoutParams(mainParams);
			
			LinearLayout inputLayout = new LinearLayout(getContext());
			inputLayout.setOrientation(LinearLayout.HORIZONTAL);
			AbsListView.LayoutParams inputParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			inputLayout.setLayoutParams(inputParams);
			inputLayout.setPadding(0, 20, 0, 20);
			
			_edit = new EditText(getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			// The text is set before the watcher is attached, so this initial value does not
			// trigger a rescan.
			_edit.setText(_baseDirectory);
			_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_edit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if (s != null) {
						// Every edit, including each keystroke, rescans the directory. The cursor
						// is then moved back to the end of the text.
						setBaseDirectory(s.toString());
						_edit.setSelection(_edit.getText().length());
					}
				}
			});
			
			_backButton = new Button(getContext());
			_backButton.setText("BACK");
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (_baseDirectory != null) {
						// Moves up one level. Example: /a/b gives /a, and /a/b/ drops the trailing
						// slash first and also gives /a. /a or an empty path gives /, because the
						// slash index is not above 0.
						int index = _baseDirectory.lastIndexOf('/');
						if (index > 0) {
							String newDirectory = null;
							if (index >= _baseDirectory.length() - 1) {
								// strip the trailing slash, then the last path segment
								String trailingDirectory = _baseDirectory.substring(0, index);
								index = trailingDirectory.lastIndexOf('/');
								newDirectory = index >= 0 ? trailingDirectory.substring(0, index) : "/";
							} else {
								newDirectory = _baseDirectory.substring(0, index);
							}
							_edit.setText(newDirectory);
						} else {
							_edit.setText("/");
						}
					}
				}
			});
			
			inputLayout.addView(_backButton);
			inputLayout.addView(_edit);
			
			this.addView(inputLayout);
		}
	}

	public class FolioListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Shows zero rows until a scan has succeeded.
			return _folioDirectories == null ? 0 : _folioDirectories.size();
		}

		@Override
		public File getItem(int position) {
			File result = null;
			if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) {
				result = _folioDirectories.get(position);
			}
			return result;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size()) {
				textView = new TextView(parent.getContext());
				textView.setLayoutParams(new ListView.LayoutParams(
						ListView.LayoutParams.MATCH_PARENT, 
						ListView.LayoutParams.WRAP_CONTENT));
				File file = getItem(position);
				if (file != null) {
					textView.setText(file.getName());
					File folioPath = new File(file.getAbsoluteFile() + "/Folio.xml");
					// Rows whose directory holds a Folio.xml are shown in green, marking those
					// that open as folios when tapped.
					if (folioPath != null && folioPath.isFile()) {
						textView.setBackgroundColor(Color.GREEN);
					}
				}
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				textView.setPadding(0, 20, 0, 20);
			}
			// Returns null for positions outside the current list.
			return textView;
		}		
	}
}
