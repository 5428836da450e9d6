package com.apple.fashion.utils;

import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {

    @Inject
    LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils() {

    }

    /**
     * <p>In the case of a folio that contains more than one article, returns the lowest common
     * {@link SupportedOrientations} denominator between all of its articles.</p>
     * <p>Articles without supported orientation information are skipped.</p>
     *
     * @param descriptor The folio descriptor
     * @return The lowest common supported orientations denominator.
     */
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor descriptor) {
        SupportedOrientations supportedOrientations = null;

        // An empty article list returns null. The loop starts at index 0, so the first article is
        // also combined with itself.
        if (!descriptor.articleDescriptors.isEmpty()) {
            supportedOrientations = descriptor.articleDescriptors.get(0).orientations;
            for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
                if (articleDescriptor.orientations != null) {
                    supportedOrientations =
                            SupportedOrientations.lowestCommonSupportedOrientation(
                                    supportedOrientations, articleDescriptor.orientations);
                    // Once NONE is reached, the remaining articles are not examined.
                    if (supportedOrientations == SupportedOrientations.NONE) {
                        break;
                    }
                }
            }
        }
        return supportedOrientations;
    }

    /**
     * Looks up the real folio in LibraryModel by the descriptor's id and then
     * checks that folio's viewability.
     *
     * @param fd {@link FolioDescriptor}
     * @return true if the folio is viewable, false if it is not viewable or if we could not find
     * the folio from the passed in {@link FolioDescriptor} in our folios list in LibraryModel.
     */
    public boolean isViewable(FolioDescriptor fd) {
        // Assumes the folio map is keyed by descriptor id and holds Folio values. An unknown id
        // returns false.
        Folio folio = _libraryModel.getFolios().get(fd.id);

        return folio == null ? false : folio.isViewable();
    }

    /**
     * Indicates if the {@link FolioDescriptor} represents a stage
     */
    public boolean isStage(FolioDescriptor folioDescriptor) {
        // Any non-empty subpath marks the descriptor as a stage.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}
