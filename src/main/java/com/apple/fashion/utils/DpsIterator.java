/*
 * Iterates a list from a start index outward, stepping alternately below and above it until each
 * element has been returned once. The traversal type decides which side comes first. With
 * wrapsAround, a step past either end continues from the opposite end; without it, the step is
 * redirected to the side that still has elements. _currentIndex holds the index next() returns,
 * and it is set to -1 when the walk ends, which ends hasNext.
 */
package com.apple.fashion.utils;

import java.util.Iterator;
import java.util.List;

public class DpsIterator<T> implements Iterator<T>  {

    public enum TraversalType {OUTWARD_HIGH_INDEX_FIRST, OUTWARD_LOW_INDEX_FIRST}

    private final List<T> _list;
    private final int _firstInitialIndex;
    private final int _lastInitialIndex;
    private final boolean _wrapsAround;

    /**
     * Index of the element next() returns; -1 or any out-of-range value ends iteration.
     */
    private int _currentIndex = 0;

    /**
     * The lowest and highest indices reached so far below and above the initial range;
     * getNextIndex moves one of them a step at a time.
     */
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;
    private final TraversalType _traversalType;

    /**
     * Counts steps taken outside the initial range; its parity chooses the side, and its total
     * decides when to stop.
     */
    private int _numIterations = 0;

    public DpsIterator(List<T> list, int startIndex, TraversalType traversalType, boolean wrapsAround) {
        // Example: size 5, start 2, OUTWARD_LOW_INDEX_FIRST yields 2, 1, 3, 0, 4.
        this(list, startIndex, startIndex, traversalType, wrapsAround);
    }

    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType, boolean wrapsAround) {

        if (list == null) throw new IllegalArgumentException("List must not be null");

        // An empty list skips index validation, so any start index is accepted and hasNext is
        // false from the start.
        if (!list.isEmpty()) {
            if (firstInitialIndex < 0 || firstInitialIndex >= list.size())
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());
            if (lastInitialIndex < 0 || lastInitialIndex >= list.size())
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());
            if (lastInitialIndex < firstInitialIndex)
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    @Override
    public boolean hasNext() {
        return _currentIndex >= 0 && _currentIndex < _list.size();
    }

    @Override
    public T next() {
        T item = _list.get(_currentIndex);

        // Indices inside [first, last) are walked upward one at a time; only the last index of the
        // range starts the outward walk.
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
            _currentIndex++;
        } else {
            // No more within initial range, increment/decrement based on the traversal
            switch (_traversalType) {
                case OUTWARD_LOW_INDEX_FIRST:
                // Both types share one stop test: after size minus range-length outward steps,
                // every element has been returned. With size 5 and a single start index, the fifth
                // call to next() sets -1.
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Guards against infinite iteration: stop once every item outside the initial range was visited.
                    _currentIndex = (_numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)) ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return item;
    }

    private int getNextIndex() {
        int nextCounterVal;
        switch (_traversalType) {
            case OUTWARD_LOW_INDEX_FIRST:
                // The parity is read before the increment, so the first outward step goes backward
                // for this type and forward for the other.
                if (_numIterations++ % 2 == 0) {
                    nextCounterVal = --_backwardCounter;
                } else {
                    nextCounterVal = ++_forwardCounter;
                }
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                if (_numIterations++ % 2 == 0) {
                    nextCounterVal = ++_forwardCounter;
                } else {
                    nextCounterVal = --_backwardCounter;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        // Check if we've hit the beginning of the list and check if we shouldn't wrap around
        if (nextCounterVal < 0) {
            if (_wrapsAround) {
                nextCounterVal += _list.size();
            } else {
                nextCounterVal = ++_forwardCounter;
            }
        // Check if we've hit the end of the list and check if we shouldn't wrap around
        } else if (nextCounterVal >= _list.size()) {
            // Past the end, wrapping folds the index back to the front by modulo; without
            // wrapping, the backward counter steps down instead.
            if (_wrapsAround) {
                nextCounterVal %= _list.size();
            } else {
                nextCounterVal = --_backwardCounter;
            }
        }
        return nextCounterVal;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    public int getIndexOfNextItem(){
        // Lets callers see which index comes next without consuming it; -1 when the list is
        // exhausted.
        return hasNext() ? _currentIndex : -1;
    }
}
