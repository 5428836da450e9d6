package com.apple.fashion.model;

import java.io.Serializable;

/**
 * Where a folio (or a horizontal article) is scrolled to: the pixel offset along the scroll axis,
 * the first and last visible indices (articles or tiles), and the index that has focus.
 * Positions compare by these four values; the options are not part of equality.
 */
public class ScrollPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ScrollPositionOptions {
        NONE,
        /** The view applying the position resets its scale and updates the lifecycle windows. */
        FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }

    /**
     * The start of a folio or article before any position has been set. Callers compare with
     * equals, so any position with all four values at 0 matches.
     */
    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _offset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;
    private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ScrollPosition(int offset, int firstIndex, int lastIndex, int focusIndex) {
        _offset = offset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getOffset() {
        return _offset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    public void setOptions(ScrollPositionOptions options) {
        _options = options;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScrollPosition)) {
            return false;
        }
        ScrollPosition other = (ScrollPosition) o;
        return _offset == other._offset
                && _firstIndex == other._firstIndex
                && _lastIndex == other._lastIndex
                && _focusIndex == other._focusIndex;
    }

    @Override
    public int hashCode() {
        int result = _offset;
        result = 31 * result + _firstIndex;
        result = 31 * result + _lastIndex;
        result = 31 * result + _focusIndex;
        return result;
    }
}
