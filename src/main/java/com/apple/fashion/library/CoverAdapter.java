/*
 * Feeds a ListView with rows of folio covers, each row a CoverGroup holding _numColumns covers
 * taken in order from the current folio list. The list is replaced only through the
 * LibraryViewModel changed signal, whose handler passes the displayable folios to setFolioList,
 * which applies them on the UI thread. getFilter only triggers a model update. The column count is
 * set from outside, and a change rebuilds rows because getView discards recycled groups of another
 * width.
 */
package com.apple.fashion.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.apple.fashion.library.model.LibraryViewModel;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.library.preview.PreviewLoadPriority;
import com.apple.fashion.model.Folio;
import com.apple.fashion.signal.Signal;

import java.util.List;

/**
 * Adapter for displaying folio covers to the social library.
 *
 */
public class CoverAdapter extends BaseAdapter implements Filterable
{
    FolioPreviewProvider _previewProvider;

    private List<Folio> _folioList = null;
    private final Activity _activity;
    private LibraryViewModel _libraryViewModel;
    private CoverFilter _coverFilter = null;

    private int _numColumns = 1;
    private int _horizontalSpacing;
    private int _verticalSpacing;

    /**
     * One generator is shared by every cover in every row, so all previews are requested with the
     * in-view load reason.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    private class CoverFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs on the Filter worker thread and yields no results; publishResults is empty, so
            // the shown list changes only through the change handler.
            _libraryViewModel.updateDisplayableFolios();
            return null;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

        }
    }

    private final Signal.Handler<Void> _changeHandler;

    public CoverAdapter(Activity activity, LibraryViewModel libraryViewModel,
                        FolioPreviewProvider previewProvider, List<Folio> folios){

        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folios;
        _libraryViewModel = libraryViewModel;
        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void aVoid) {
                setFolioList(_libraryViewModel.getDisplayableFolios());
            }
        };
        _libraryViewModel.getChangedSignal().add(_changeHandler);

        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public void setNumColumns(final int numColumns) {
        // Zero or negative counts are ignored, which also keeps getCount from dividing by zero; an
        // unchanged count skips a needless refresh.
        if (numColumns > 0 && _numColumns != numColumns) {
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }

	/**
	 * Sets horizontal and vertical spacing in pixels.
	 */
	public void setSpacing(final int horizontalSpacing, final int verticalSpacing) {
		// No refresh happens here; the spacing reaches only CoverGroups created afterwards.
		_verticalSpacing = verticalSpacing;
		_horizontalSpacing = horizontalSpacing;
	}

    @Override
    public int getCount() {
        // Counts rows, not folios: 7 folios in 3 columns give ceil(7/3) = 3 rows, the last holding
        // one cover.
        return (int) (_folioList == null ? 0 : Math.ceil((double)_folioList.size()/_numColumns));
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        final int firstCover = position * _numColumns;
        // Clamped to the list size so the last row may be short: row 2 of 7 folios in 3 columns is
        // subList(6, 7).
        final int lastCover = Math.min(firstCover + _numColumns, _folioList.size());
        return _folioList == null ? null : _folioList.subList(firstCover, lastCover);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        CoverGroup coversView;
        // A recycled view is reused only if it is a CoverGroup with the current column count;
        // otherwise a fresh group is built, which is why a single view type suffices.
        if (!(convertView instanceof CoverGroup) || ((CoverGroup) convertView).getNumColumns() != _numColumns) {
            coversView = new CoverGroup(_activity, _numColumns,
										_horizontalSpacing, _verticalSpacing,
                                        _loadPriorityGenerator, _previewProvider);
        } else {
            coversView = (CoverGroup) convertView;
        }
        for (int i = 0; i < _numColumns; i++) {
            int itemPosition = _numColumns * position + i;

            CoverView coverView = coversView.getCoverView(i);
            if(itemPosition < _folioList.size()){
                coverView.setFolio(_folioList == null ? null : _folioList.get(itemPosition));
            }
            else {
                // Slots past the end of the list are cleared so a recycled group shows no stale
                // cover.
                coverView.setFolio(null);
            }
        }
        return coversView;
    }

    private void setFolioList(final List<Folio> folios){
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null lists and element-wise equal lists are ignored to avoid redundant
                // refreshes; the swap and notifyDataSetChanged run together on the UI thread,
                // where adapter data changes belong.
                if (folios != null && !folios.equals(_folioList)) {
                    _folioList = folios;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public Filter getFilter() {
        if(_coverFilter == null){
            _coverFilter = new CoverFilter();
        }
        return _coverFilter;
    }
}
