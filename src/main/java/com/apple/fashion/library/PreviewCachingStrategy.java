/*
 * Keeps a preview provider's caches in step with what a cover grid shows. Scroll and layout
 * changes both feed updateCachingWindows. It collects the folios in a small window around the
 * visible positions for the in-memory cache and in a much larger one for the on-disk cache, then
 * hands each list to the provider. Two remembered positions let it skip the work when the grid has
 * not moved far enough, and onLayoutChange clears them to force a full refresh.
 */
package com.apple.fashion.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;

import java.util.ArrayList;
import java.util.List;

public class PreviewCachingStrategy extends DataSetObserver
        implements View.OnLayoutChangeListener, AbsListView.OnScrollListener
{
    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider)
    {
        _previewProvider = previewProvider;
        // Applied to the shared provider each time a strategy is created.
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
        _view = view;
        _view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Don't need to take any action when the state changes
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // An empty grid, or one with nothing visible, leaves both caches as they were.
        if (visibleItemCount > 0 && totalItemCount > 0)
        {
            // The memory window is rebuilt whenever the first visible position changes at all.
            if (_lastMemoryUpdatePosition != firstVisibleItem)
            {
                int memoryRange = IN_MEMORY_BUFFER;
                // Example: first 10, visible 4, total 30 gives a memory window of positions 2 to
                // 21, eight on each side of the visible 10 to 13, clipped to the list.
                int memoryStartIndex = Math.max(0, firstVisibleItem - memoryRange);
                int memoryEndIndex = Math.max(0,
                        Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + memoryRange));

                List<Folio> memoryFolios = new ArrayList<Folio>(memoryEndIndex - memoryStartIndex + 1);
                for (int i = memoryStartIndex; i <= memoryEndIndex; i++)
                {
                    @SuppressWarnings("unchecked")
                    List<Folio> folios = (List<Folio>)_view.getItemAtPosition(i);

                    if(folios != null)
                    {
                        memoryFolios.addAll(folios);
                    }
                }

                _previewProvider.setFoliosToCacheInMemory(memoryFolios);

                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)",
                    memoryStartIndex, memoryEndIndex);

                _lastMemoryUpdatePosition = firstVisibleItem;
            }

            // The disk window is rebuilt only on the first pass, after invalidation, or once the
            // first visible position has moved at least 250 places from where it was last built.
            if (_lastDiskUpdatePosition == -1 ||
                    Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= DISK_CACHE_UPDATE_THRESHOLD)
            {
                int diskRange = ON_DISK_BUFFER;
                // With the same example the disk window is clipped to positions 0 to 29, the whole
                // list.
                int diskStartIndex = Math.max(0, firstVisibleItem - diskRange);
                int diskEndIndex = Math.max(0,
                        Math.min(totalItemCount - 1, firstVisibleItem + visibleItemCount - 1 + diskRange));

                List<Folio> diskFolios = new ArrayList<Folio>(diskEndIndex - diskStartIndex + 1);
                for (int i = diskStartIndex; i <= diskEndIndex; i++)
                {
                    @SuppressWarnings ("unchecked")
                    List<Folio> folios = (List<Folio>)_view.getItemAtPosition(i);

                    if(folios != null)
                    {
                        diskFolios.addAll(folios);
                    }
                }

                _previewProvider.setFoliosToCacheOnDisk(diskFolios);

                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)",
                    diskStartIndex, diskEndIndex);

                _lastDiskUpdatePosition = firstVisibleItem;
            }
        }
    }

    private void invalidateCurrentCachingWindow()
    {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        // recompute both caching windows for the new layout
        int visibleItemCount =
                _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;

        if (visibleItemCount > 0)
        {
            // Clearing both positions forces both windows to rebuild even when the first visible
            // position is unchanged.
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount,
                    _view.getAdapter().getCount());
        }
    }

    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    private final FolioPreviewProvider _previewProvider;
    private final CoverGridView _view;

    private static final int IN_MEMORY_BUFFER = 8;
    private static final int ON_DISK_BUFFER = 500;
    private static final int DISK_CACHE_UPDATE_THRESHOLD = 250;
}
