/*
 * Shows a dialog that lists storage locations and saves the one the user taps as the selected
 * location in StorageUtils. The constructor injects dependencies from the application graph.
 * onCreate subscribes to the storage-changed signal and onDestroy unsubscribes. Both that signal
 * and onActivityCreated call refreshUi, which loads locations on the background executor and
 * stores them in _locations on the UI thread. The anonymous BaseAdapter then redraws its rows from
 * that list. A tap saves the location's volume id and capacity, or nulls for internal storage, and
 * dismisses the dialog. Rows whose location cannot be written are disabled.
 */
package com.apple.fashion.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.PreferencesService;
import com.apple.fashion.utils.StorageLocation;
import com.apple.fashion.utils.StorageUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements
        AdapterView.OnItemClickListener {

    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    PreferencesService _preferencesService;

    @Inject
    BackgroundExecutor _executor;

    /**
     * Kept in a field so the same handler instance is passed to add in onCreate and to remove in
     * onDestroy. Each dispatch reloads the whole list.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void e) {
            refreshUi();
        }
    };

    /**
     * Written only inside the UI-thread runnable in refreshUi, so the adapter always reads it on
     * the thread that draws the list. It stays null until the first load finishes.
     */
    private List<StorageLocation> _locations;

    public StorageSelectorFragment() {
        // Injection happens here, in the constructor, so all four fields are set before onCreate
        // first uses _storageUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /***********************************************************  ************************************************************
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the remove in onDestroy. Without that removal, the signal would keep this
        // fragment reachable and keep refreshing it after it is gone.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load starts here, once an activity exists, because refreshUi needs getActivity
        // to post its result.
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog, not a view group, hosts the list. The
        // adapter may still be empty at this point; rows appear when refreshUi posts its result.
        final ListView listView = (ListView) LayoutInflater.from(
                getActivity()).inflate(R.layout.settings_storage_list, null);
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.settings_storage_title);
        dialogBuilder.setView(listView);

        final AlertDialog dialog = dialogBuilder.create();
        // Lets a tap outside the dialog close it without changing the saved selection.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /***********************************************************  ************************************************************
     * AdapterView.OnItemClickListener Implementation
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
        final StorageLocation selectedLocation = (StorageLocation) _storageAdapter.getItem(position);
        // Internal storage is saved as a null volume id and a null capacity. getView later checks
        // a row's radio button by comparing volume ids with Objects.equal, which treats two nulls
        // as equal.
        if (selectedLocation.isInternal()) {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else {
            _storageUtils.setSelectedLocationVolumeId(selectedLocation.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(selectedLocation.getTotalBytes());
        }
        // The choice is already saved, so the dialog closes without waiting for any refresh.
        dismiss();
    }

    /***********************************************************  ************************************************************
     * Helpers
     */

    private void refreshUi() {
        // getLocations runs on the background executor. The new list and the adapter notification
        // are posted to the UI thread, where Android requires adapter changes to be signalled.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<StorageLocation> locations = _storageUtils.getLocations();
                // getActivity returns null once the fragment is detached, hence the null check.
                // A load that finishes after detach refreshes nothing.
                final Activity activity = getActivity();
                if (isAdded() && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list reference and the change notification are both applied in
                            // this one UI-thread runnable, so the adapter sees the new data and
                            // the notice together.
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Holds the child views of one row. It is attached with setTag, so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }

    BaseAdapter _storageAdapter = new BaseAdapter() {

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so an id only means something within the current list.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return _locations.get(position);
        }

        @Override
        public int getCount() {
            // Reports zero rows before the first load, so the list shows nothing and never calls
            // getItem on a null list.
            return (_locations == null) ? 0 : _locations.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ViewHolder viewHolder;
            // A null view means no recycled row is available, so a new row is inflated and its
            // holder is built. Otherwise the holder stored on the recycled view is reused.
            if (view == null) {
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.settings_storage_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) view
                        .findViewById(R.id.storageTitleTextView);
                viewHolder.sizeView = (TextView) view
                        .findViewById(R.id.storageSizeTextView);
                viewHolder.radioButton = (RadioButton) view
                        .findViewById(R.id.storageSelectRadioButton);
                view.setTag(viewHolder);
            }
            else
                viewHolder = (ViewHolder) view.getTag();

            final StorageLocation location = (StorageLocation) getItem(position);
            if (location.isInternal()) {
                viewHolder.titleView.setText(R.string.settings_storage_internal);
            }
            else {
                // getReadableFileSize returns a pair. Its first and second values fill the two
                // placeholders of the external-storage string, in that order.
                viewHolder.titleView.setText(String.format(
                        getResources().getString(R.string.settings_storage_external),
                        _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
                        _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }
            if (location.canWrite()) {
                viewHolder.sizeView.setText(String
                        .format(getResources().getString(
                                R.string.settings_storage_available_space),
                                _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
                                _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                // Opacity is set on both branches because rows are recycled. Without the reset, a
                // row dimmed for an unwritable location could show up dimmed at a writable
                // position.
                view.setAlpha(1.0f);
            }
            else {
                viewHolder.sizeView.setText(getResources().getString(
                        R.string.settings_storage_unavailable));
                view.setAlpha(0.4f);
            }

            // The checked state is likewise set in both cases, so a recycled row never keeps a
            // stale check mark.
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
                viewHolder.radioButton.setChecked(true);
            }
            else {
                viewHolder.radioButton.setChecked(false);
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            final StorageLocation location = (StorageLocation) getItem(position);
            return location.canWrite();
        }
    };
}
