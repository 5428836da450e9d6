/*
 * Picks one folio rendition per issue for this device, using the portrait and landscape display
 * spaces and the default orientation from DeviceUtils. filterFolioByRenditions groups descriptors
 * by issue and settles each clash by viewability, then by compareFolioRenditions, then by date.
 * compareFolioRenditions ranks renditions in stages: exact size matches from matchDisplaySpace
 * first, then coverage from largerThanDisplaySpace, then pixel count or letterbox area from
 * getFolioLetterBoxArea. Each per-orientation helper treats a null supported-orientations value
 * like BOTH and scores only the orientations the folio supports.
 */
package com.apple.fashion.utils;

import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RenditionUtils {

    @Inject
    LibraryModel _libraryModel;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    FolioDescriptorUtils _folioDescriptorUtils;

    @Inject
    public RenditionUtils() {}

    /**
     * Returns one descriptor per key, in HashMap iteration order rather than input order. An empty
     * input gives an empty list. Display sizes are read once, so every comparison in the loop uses
     * the same values.
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folioDescriptors) {
        Map<String, FolioDescriptor> issueRendition = new HashMap<String, FolioDescriptor>();

        Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
        Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();

        for (FolioDescriptor folioDescriptor : folioDescriptors) {
            // Stage folios get their subpath appended to the key, so stage renditions of one issue
            // with different subpaths are kept apart. For example, issue "a" with subpath "s" uses
            // the key "a_s".
            String issueId = folioDescriptor.issueId;
            if (_folioDescriptorUtils.isStage(folioDescriptor)) {
                issueId = issueId + "_" + folioDescriptor.subpath;
            }
            FolioDescriptor currentFolio = issueRendition.get(issueId);
            if (currentFolio == null) {
                issueRendition.put(issueId, folioDescriptor);
                continue;
            }

            // A viewable folio that is already kept is never replaced, and when both are viewable
            // the first one wins. A viewable newcomer replaces a non-viewable one without any size
            // check.
            if (_folioDescriptorUtils.isViewable(currentFolio)) {
                continue;
            }
            if (_folioDescriptorUtils.isViewable(folioDescriptor)) {
                issueRendition.put(issueId, folioDescriptor);
                continue;
            }
            int result = compareFolioRenditions(folioDescriptor,
                    currentFolio,
                    portraitDisplaySpace,
                    landscapeDisplaySpace,
                    defaultOrientation);
            if (result > 0) {
                issueRendition.put(issueId, folioDescriptor);
                continue;
            }
            // On a tie the newcomer wins only if it has a date and the kept folio has none or a
            // later one. A newcomer with no date never wins a tie.
            if (result == 0) {
                Date newDate = folioDescriptor.date;
                Date currentDate = currentFolio.date;
                if ((newDate != null) && (currentDate == null) ||
                        (newDate != null) && (currentDate != null) && (newDate.before(currentDate))) {
                    issueRendition.put(issueId, folioDescriptor);
                }
            }
        }

        return new ArrayList<FolioDescriptor>(issueRendition.values());
    }

    /**
     * Area of the folio's target page, for example 768 by 1024 gives 786432. targetDimensions must
     * be non-null.
     */
    protected Integer getFolioPixelCount(FolioDescriptor folioDescriptor) {
        TargetDimension folioDimension = folioDescriptor.targetDimensions;
        return folioDimension.narrowDimension * folioDimension.wideDimension;
    }

    /**
     * Scores 1 for each supported orientation where the folio is at least as large as the display
     * on both axes, and 0 otherwise, so the two values sum to 0, 1 or 2. In landscape, the folio's
     * narrow side is checked against the display height and its wide side against the display
     * width.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folioDescriptor,
                                                Dimension portraitDisplaySpace,
                                                Dimension landscapeDisplaySpace) {
        Map<Orientation, Integer> results = new HashMap<Orientation, Integer>();
        results.put(Orientation.LANDSCAPE, 0);
        results.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations =
                _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension targetDimensions = folioDescriptor.targetDimensions;
        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH ||
                    supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            boolean portraitValue = targetDimensions.narrowDimension >= portraitDisplaySpace.width &&
                    targetDimensions.wideDimension >= portraitDisplaySpace.height;
            if (portraitValue) {
                results.put(Orientation.PORTRAIT, 1);
            }
        }


        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH ||
                    supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            boolean landscapeValue = targetDimensions.narrowDimension >= landscapeDisplaySpace.height &&
                    targetDimensions.wideDimension >= landscapeDisplaySpace.width;
            if (landscapeValue) {
                results.put(Orientation.LANDSCAPE, 1);
            }
        }

        return results;
    }

    // Unused display area left when the folio is scaled to fit each display orientation.
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor folioDescriptor,
            Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace) {
        Map<Orientation, Integer> area = new HashMap<Orientation, Integer>();
        // MAX_VALUE marks an unsupported orientation as the worst possible letterbox, because
        // compareFolioRenditions prefers smaller areas.
        area.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        area.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

        SupportedOrientations supportedOrientations =
                _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension target = folioDescriptor.targetDimensions;
        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            // testArea first holds the folio width after scaling the folio to the display height,
            // truncated to an int. Example: with a portrait display of 800 by 1280 and a folio of
            // 768 by 1024, the scaled width is 768*1280/1024 = 960. That is wider than 800, so the
            // height is fitted instead: 1024*800/768 = 1066. The unused area is then
            // 800*(1280-1066) = 171200.
            int testArea = (int)((float)target.narrowDimension * portraitDisplaySpace.height /
                    target.wideDimension);
            if (testArea > portraitDisplaySpace.width) {
                testArea = (int)((float)target.wideDimension * portraitDisplaySpace.width /
                        target.narrowDimension);
                testArea = portraitDisplaySpace.width *(portraitDisplaySpace.height - testArea);
            } else {
                // Here the scaled folio fits within the width, so the unused area is the leftover
                // width times the full height. For a 900 by 1024 display and a 768 by 1024 folio,
                // that gives (900-768)*1024 = 135168.
                testArea = portraitDisplaySpace.width - testArea;
                testArea = portraitDisplaySpace.height * testArea;
            }
            area.put(Orientation.PORTRAIT, testArea);
        }


        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            // Same fit test for landscape, with the folio's wide side laid along the display
            // width.
            int testArea = (int)((float)target.wideDimension * landscapeDisplaySpace.height /
                    target.narrowDimension);
            if (testArea > landscapeDisplaySpace.width) {
                testArea = (int)((float)target.narrowDimension * landscapeDisplaySpace.width /
                        target.wideDimension);
                testArea = landscapeDisplaySpace.width * (landscapeDisplaySpace.height - testArea);
            } else {
                testArea = landscapeDisplaySpace.width - testArea;
                testArea = landscapeDisplaySpace.height * testArea;
            }
            area.put(Orientation.LANDSCAPE, testArea);
        }

        return area;
    }

    /**
     * Scores exact size matches: 2 for a match in the default orientation, 1 for a match in the
     * other orientation, 0 for no match. Example: with a portrait display of 768 by 1024, a
     * landscape display of 1024 by 768 and default PORTRAIT, a 768 by 1024 folio matches both,
     * scoring 2 plus 1, a sum of 3.
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folioDescriptor,
                                            Dimension portraitDisplaySpace,
                                            Dimension landscapeDisplaySpace,
                                            Orientation defaultOrientation) {
        Map<Orientation, Integer> results = new HashMap<Orientation, Integer>();
        results.put(Orientation.LANDSCAPE, 0);
        results.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations =
                    _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension targetDimensions = folioDescriptor.targetDimensions;

        boolean testVal;
        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH ||
            supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            testVal = targetDimensions.narrowDimension == portraitDisplaySpace.width &&
                    targetDimensions.wideDimension == portraitDisplaySpace.height;
            if (testVal) {
                if (defaultOrientation == Orientation.PORTRAIT) {
                    results.put(Orientation.PORTRAIT, 2);
                } else {
                    results.put(Orientation.PORTRAIT, 1);
                }

            }
        }


        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            testVal = targetDimensions.narrowDimension == landscapeDisplaySpace.height &&
                targetDimensions.wideDimension == landscapeDisplaySpace.width;
            if (testVal) {
                if (defaultOrientation == Orientation.LANDSCAPE) {
                    results.put(Orientation.LANDSCAPE, 2);
                } else {
                    results.put(Orientation.LANDSCAPE, 1);
                }
            }
        }

        return results;
    }

    /**
     * Works like a comparator: a positive result means folioDescriptor1 suits the device better.
     */
    protected int compareFolioRenditions(FolioDescriptor folioDescriptor1,
                                         FolioDescriptor folioDescriptor2,
                                         Dimension portraitDisplaySpace,
                                         Dimension landscapeDisplaySpace,
                                         Orientation defaultOrientation) {
        Map<Orientation, Integer> firstResult = matchDisplaySpace(folioDescriptor1,
                portraitDisplaySpace,
                landscapeDisplaySpace,
                defaultOrientation);
        Integer firstFolioResult = firstResult.get(Orientation.PORTRAIT) + firstResult.get(Orientation.LANDSCAPE);
        Map<Orientation, Integer> secondResult = matchDisplaySpace(folioDescriptor2,
                portraitDisplaySpace,
                landscapeDisplaySpace,
                defaultOrientation);
        Integer secondFolioResult = secondResult.get(Orientation.PORTRAIT) + secondResult.get(Orientation.LANDSCAPE);
        int result;
        // Match sums are never negative, so this branch runs only when neither folio matches the
        // display exactly in any orientation.
        if ((firstFolioResult <= 0) && (secondFolioResult <= 0)) {

            Map<Orientation, Integer> firstTestResult = largerThanDisplaySpace(folioDescriptor1,
                                                        portraitDisplaySpace,
                                                        landscapeDisplaySpace);
            Integer firstFolioTestResult = firstTestResult.get(Orientation.PORTRAIT) +
                    firstTestResult.get(Orientation.LANDSCAPE);
            Map<Orientation, Integer> secondTestResult = largerThanDisplaySpace(folioDescriptor2,
                    portraitDisplaySpace,
                    landscapeDisplaySpace);
            Integer secondFolioTestResult = secondTestResult.get(Orientation.PORTRAIT) +
                    secondTestResult.get(Orientation.LANDSCAPE);
            // A zero product means at least one folio covers the display in no orientation. If the
            // two coverage sums differ, the higher one wins, so 1 beats 0. If both are zero, the
            // folio with more pixels wins.
            if ((firstFolioTestResult * secondFolioTestResult) == 0) {
                if (firstFolioTestResult != secondFolioTestResult) {
                    result = firstFolioTestResult.compareTo(secondFolioTestResult);
                } else {
                    Integer firstPixelCount = getFolioPixelCount(folioDescriptor1);
                    Integer secondPixelCount = getFolioPixelCount(folioDescriptor2);
                    result = firstPixelCount.compareTo(secondPixelCount);
                }
            } else {
                // Both folios cover the display in at least one orientation, so the one leaving
                // less unused area wins. compareTo is negated because a smaller area is better.
                Map<Orientation, Integer> firstLetterArea = getFolioLetterBoxArea(folioDescriptor1,
                                                            portraitDisplaySpace,
                                                            landscapeDisplaySpace);
                Map<Orientation, Integer> secondLetterArea = getFolioLetterBoxArea(folioDescriptor2,
                                                            portraitDisplaySpace,
                                                            landscapeDisplaySpace);
                result = -firstLetterArea.get(defaultOrientation).compareTo(secondLetterArea.get(defaultOrientation));
                // A tie in the default orientation is settled by the letterbox area in the other
                // orientation.
                if (result == 0) {
                    Orientation otherOrientation = (defaultOrientation == Orientation.PORTRAIT ?
                            Orientation.LANDSCAPE : Orientation.PORTRAIT);
                    result = -firstLetterArea.get(otherOrientation).compareTo(secondLetterArea.get(otherOrientation));
                }
            }
        } else {
            // Any exact match outranks every non-matching folio, and a higher sum wins, so 3 beats
            // 2.
            result = firstFolioResult.compareTo(secondFolioResult);
        }
        return result;
    }
}
