/*
 * Tracks which WindowLocation positions are enabled as one flag per constant, plus a center
 * location. A set can be copied whole or by side from another WindowSize and cut down to a column
 * or a row. disableFrom removes from it whatever another set has on. The slice methods switch on
 * the center location, so it must be set first, either directly or by a side copy. A null center
 * makes those switches throw NullPointerException.
 */
package com.apple.fashion.folioview.controller;

public class WindowSize
{
    /**
     * Indexed by ordinal and sized from values(), so every constant has exactly one slot.
     */
    private final boolean[] _locations = new boolean[WindowLocation.values().length];
    private WindowLocation _centerLocation;

    public WindowSize()
    {
        // A new set starts with every location off; setLocationsToInitialValues turns on those
        // whose enabled flag is true, which is all nine as declared.
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation windowLocation)
    {
        _centerLocation = windowLocation;
    }

    public WindowLocation getCenterLocation()
    {
        return _centerLocation;
    }

    public void setLocationsToDisabled()
    {
        for (WindowLocation location : WindowLocation.values())
            _locations[location.ordinal()] = false;
    }

    public void setLocationsToInitialValues()
    {
        for (WindowLocation location : WindowLocation.values())
            _locations[location.ordinal()] = location.isEnabled();
    }

    public boolean containsEnabledWindowLocation()
    {
        // Stops at the first flag that is on; an all-off set gives false.
        boolean check = false;
        for (boolean l : _locations)
        {
            if (l)
            {
                check = true;
                break;
            }
        }
        return check;
    }

    public boolean containsEnabledRightSideWindowLocation()
    {
        // Only the two right-hand locations count; up and down positions are ignored.
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation()
    {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    public void copyEnabledWindowLocations(WindowSize sourceSize)
    {
        for (WindowLocation location : WindowLocation.values())
            _locations[location.ordinal()] = sourceSize.get(location);
    }

    public void copyEnabledRightWindowLocations(WindowSize sourceSize)
    {
        // The center is cleared, then set to the first enabled right location in ordinal order,
        // NEAR_RIGHT before FAR_RIGHT. If the source has only FAR_RIGHT on, the center becomes
        // FAR_RIGHT; if neither is on, it stays null.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values())
        {
            switch (location)
            {
            case NEAR_RIGHT:
            case FAR_RIGHT:
                boolean isEnabled = sourceSize.get(location);
                if (isEnabled && _centerLocation == null)
                    _centerLocation = location;
                _locations[location.ordinal()] = isEnabled;
                break;
            default:
                // Every location outside the right side is turned off, including IN_VIEW.
                _locations[location.ordinal()] = false;
            }
        }
    }

    public void copyEnabledLeftWindowLocations(WindowSize sourceSize)
    {
        // Mirrors the right-side copy: NEAR_LEFT wins over FAR_LEFT as center, and the center
        // stays null when neither is on.
        _centerLocation = null;
        for (WindowLocation location : WindowLocation.values())
        {
            switch (location)
            {
            case NEAR_LEFT:
            case FAR_LEFT:
                boolean isEnabled = sourceSize.get(location);
                if (isEnabled && _centerLocation == null)
                    _centerLocation = location;
                _locations[location.ordinal()] = isEnabled;
                break;
            default:
                _locations[location.ordinal()] = false;
            }
        }
    }


    // Keeps only the column around the center location: the center alone for a side location,
    // or the in-view location with everything above and below it.
    public void consumeVerticalSlice()
    {
        switch (_centerLocation)
        {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
            // For a side center only that slot is kept, with its current value; it is not forced
            // on.
            int centerLocationIndex = _centerLocation.ordinal();
            for (int i = 0; i < _locations.length; i++)
                if (i != centerLocationIndex)
                    _locations[i] = false;
            break;
        case IN_VIEW:
            // For an in-view center the five vertical locations are turned on whatever they were
            // before, and the four side locations are turned off.
            for (int i = 0; i < _locations.length; i++)
            {
                WindowLocation location = WindowLocation.values()[i];
                switch (location)
                {
                case IN_VIEW:
                case NEAR_DOWN:
                case NEAR_UP:
                case FAR_DOWN:
                case FAR_UP:
                    _locations[i] = true;
                    break;
                default:
                    _locations[i] = false;
                }
            }
            break;
        default:
            // NEAR_UP, NEAR_DOWN, FAR_UP and FAR_DOWN cannot serve as center here.
            throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }

        return;
    }

    // Clips the enabled vertical locations to [firstSliceIndex, lastSliceIndex] and writes the
    // resulting min/max slice index into rangeOfConsumedSlices (-1 when nothing is left).
    public void unconsumeAroundVerticalSlice(int[] rangeOfConsumedSlices, int sliceIndex, int firstSliceIndex, int lastSliceIndex)
    {
        switch (_centerLocation)
        {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
            // A side center is not checked against the slice bounds: the range is sliceIndex at
            // both ends when the center is on, or -1 at both ends when it is off.
            int centerLocationIndex = _centerLocation.ordinal();

            for (int i = 0; i < _locations.length; i++)
            {
                if (i == centerLocationIndex)
                {
                    if (_locations[i])
                    {
                        rangeOfConsumedSlices[0] = sliceIndex;
                        rangeOfConsumedSlices[1] = sliceIndex;
                    }
                    else
                    {
                        rangeOfConsumedSlices[0] = -1;
                        rangeOfConsumedSlices[1] = -1;
                    }
                }
                else
                    _locations[i] = false;
            }
            break;
        case IN_VIEW:
            // The range starts at sliceIndex itself and only widens. For sliceIndex 5 with bounds
            // 4 to 6, FAR_DOWN (7) and FAR_UP (3) are turned off. NEAR_DOWN (6) raises the top of
            // the range and NEAR_UP (4) lowers the bottom, which gives 4 to 6.
            rangeOfConsumedSlices[0] = sliceIndex;
            rangeOfConsumedSlices[1] = sliceIndex;
            for (int i = 0; i < _locations.length; i++)
            {
                if (_locations[i])
                {
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location)
                    {
                    case IN_VIEW:
                    case NEAR_DOWN:
                    case NEAR_UP:
                    case FAR_DOWN:
                    case FAR_UP:
                        int slice = sliceIndex + location.getDistanceFromInView();
                        _locations[i] = _locations[i] && slice >= firstSliceIndex && slice <= lastSliceIndex;
                        if (_locations[i])
                        {
                            if (slice < rangeOfConsumedSlices[0])
                            {
                                rangeOfConsumedSlices[0] = slice;
                                // After widening either end, the loop moves on to the next
                                // location.
                                continue;
                            }
                            
                            if (slice > rangeOfConsumedSlices[1])
                            {
                                rangeOfConsumedSlices[1] = slice;
                                continue;
                            }
                        }
                        break;
                    default:
                        // Enabled side locations are turned off; locations already off are left
                        // alone.
                        _locations[i] = false;
                    }
                }
            }
            break;
        default:
            throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    // Clips the enabled horizontal locations, measured relative to the center location, to
    // [firstSliceIndex, lastSliceIndex] and writes the resulting min/max slice index into rangeOfConsumedSlices.
    public void unconsumeAroundHorizontalSlice(int[] rangeOfConsumedSlices, int sliceIndex, int firstSliceIndex, int lastSliceIndex)
    {
        switch (_centerLocation)
        {
        case NEAR_RIGHT:
        case FAR_RIGHT:
        case NEAR_LEFT:
        case FAR_LEFT:
        case IN_VIEW:
            // Any side location or IN_VIEW may be the center; the range again starts at
            // sliceIndex.
            rangeOfConsumedSlices[0] = sliceIndex;
            rangeOfConsumedSlices[1] = sliceIndex;
            for (int i = 0; i < _locations.length; i++)
            {
                if (_locations[i])
                {
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location)
                    {
                    case NEAR_RIGHT:
                    case FAR_RIGHT:
                    case NEAR_LEFT:
                    case FAR_LEFT:
                    case IN_VIEW:
                        // The distance is measured from the center. With center NEAR_RIGHT (1) and
                        // sliceIndex 10, IN_VIEW lands at 9, FAR_RIGHT at 11, NEAR_LEFT at 8 and
                        // FAR_LEFT at 7. With bounds 8 to 11, FAR_LEFT is turned off and the range
                        // becomes 8 to 11.
                        int slice = sliceIndex + location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
                        _locations[i] = _locations[i] && slice >= firstSliceIndex && slice <= lastSliceIndex;
                        if (_locations[i])
                        {
                            if (slice < rangeOfConsumedSlices[0])
                            {
                                rangeOfConsumedSlices[0] = slice;
                                continue;
                            }
                            
                            if (slice > rangeOfConsumedSlices[1])
                            {
                                rangeOfConsumedSlices[1] = slice;
                                continue;
                            }
                        }
                        break;
                    default:
                        // Enabled vertical locations are turned off, leaving only the horizontal
                        // row.
                        _locations[i] = false;
                    }
                }
            }
            break;
        default:
            // A vertical location as center throws here.
            throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }
    }

    /**
     * Turns off each location the source has on and leaves the rest unchanged. If this set has
     * IN_VIEW and NEAR_RIGHT on and the source has NEAR_RIGHT on, only IN_VIEW stays on.
     */
    public void disableFrom(WindowSize sourceSize)
    {
        for (WindowLocation location : WindowLocation.values())
        {
            if (sourceSize.get(location))
                _locations[location.ordinal()] = false;
        }
    }

    /**
     * Reads one flag by ordinal; the copy methods and disableFrom use it on the source set.
     */
    public boolean get(WindowLocation location)
    {
        return _locations[location.ordinal()];
    }
}
