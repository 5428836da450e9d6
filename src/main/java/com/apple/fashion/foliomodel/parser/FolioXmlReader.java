/*
 * Parses folio manifests with an XmlPullParser into FolioDescriptor, ArticleDescriptor, tile and
 * overlay model objects. readTopLevelFolioXml reads the folio's attributes, metadata and list of
 * content stacks, turns each stack into an article descriptor and hands the result to the injected
 * FolioFactory. readArticleFolioXml reads one article's manifest, including its page assets and
 * overlays, and lays the pages out as tiles along the layout axis. Both go through readFolioXml,
 * which wraps XML, I/O, date and argument errors in FolioReaderException and closes the stream.
 * Each overlay element is first gathered into an OverlayElement and then built into its model
 * class; containers and slideshows are then rewritten as scrollable frames or multi-state overlays
 * with buttons.
 */
package com.apple.fashion.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.AdOverlay;
import com.apple.fashion.foliomodel.Asset;
import com.apple.fashion.foliomodel.AudioOverlay;
import com.apple.fashion.foliomodel.BaseOverlayAction;
import com.apple.fashion.foliomodel.BindableOverlay;
import com.apple.fashion.foliomodel.ButtonOverlay;
import com.apple.fashion.foliomodel.ChangeStateOverlayAction;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.foliomodel.HorizontalJustification;
import com.apple.fashion.foliomodel.HtmlAsset;
import com.apple.fashion.foliomodel.HyperlinkOverlay;
import com.apple.fashion.foliomodel.IOverlayBinding;
import com.apple.fashion.foliomodel.ImageOverlay;
import com.apple.fashion.foliomodel.ImagePanOverlay;
import com.apple.fashion.foliomodel.ImageSequenceOverlay;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.MatchOverlayBinding;
import com.apple.fashion.foliomodel.MultiStateOverlay;
import com.apple.fashion.foliomodel.NextStateOverlayAction;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.OpenLinkAction;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.OverlayAction;
import com.apple.fashion.foliomodel.OverlayActionGroup;
import com.apple.fashion.foliomodel.OverlayEvent;
import com.apple.fashion.foliomodel.PanoramaOverlay;
import com.apple.fashion.foliomodel.PauseOverlayAction;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.PlaySlideshowOverlayAction;
import com.apple.fashion.foliomodel.RasterAsset;
import com.apple.fashion.foliomodel.ResetOverlayAction;
import com.apple.fashion.foliomodel.ScalingBehavior;
import com.apple.fashion.foliomodel.ScrollableFrameOverlay;
import com.apple.fashion.foliomodel.SetPropertyOverlayAction;
import com.apple.fashion.foliomodel.SleepOverlayAction;
import com.apple.fashion.foliomodel.StartOverlayAction;
import com.apple.fashion.foliomodel.StopOverlayAction;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.foliomodel.VerticalJustification;
import com.apple.fashion.foliomodel.VideoOverlay;
import com.apple.fashion.foliomodel.WebviewOverlay;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.utils.BaseXmlParser;
import com.apple.fashion.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads Folio.xml manifests: a folio's top-level manifest, which lists its articles (content
 * stacks), and an article's own manifest, which holds its page assets and overlays. Attribute and
 * setting names are the field names of the model classes. The stream is closed on return, and any
 * malformed content ends in FolioReaderException.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

    /**
     * Elements of an overlay that hold a rectangle (x, y, width and height attributes).
     */
    private static final Set<String> RECT_ELEMENTS = new HashSet<String>(Arrays.asList(
            "portraitBounds", "landscapeBounds", "portraitInitialViewport", "landscapeInitialViewport",
            "portraitScrollableBounds", "landscapeScrollableBounds"));

    /**
     * Builds the Folio from the finished descriptor; in this class only readTopLevelFolioXml uses
     * it.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * Field injection sets _folioFactory after this constructor has run, so nothing here may use
     * it.
     */
    @Inject
    public FolioXmlReader() {
    }

    /**
     * Reads the folio's manifest into a new Folio. Each content stack becomes an article whose root
     * is the stack's subFolio (or id) directory under the folio directory.
     */
    public Folio readTopLevelFolioXml(InputStream in, Uri folioDirectory) throws FolioReaderException {
        // The Uri's path becomes the folio directory; each top-level stack's root is resolved as a
        // subdirectory of it.
        File root = new File(folioDirectory.getPath());
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.root = root;

        // With topLevel true each stack's content element is passed over, so these stacks carry
        // only their attributes and metadata, not pages or overlays.
        List<ContentStack> stacks = readFolioXml(in, descriptor, root, true);

        // Stacks come back in document order, so an article's index is the position of its
        // contentStack element; the third contentStack gets index 2.
        for (int i = 0; i < stacks.size(); i++) {
            ContentStack stack = stacks.get(i);
            ArticleDescriptor article = createArticleDescriptor(stack);
            article.id = stack.id;
            article.index = i;
            descriptor.articleDescriptors.add(article);
        }

        return _folioFactory.createFolio(descriptor);
    }

    /**
     * Reads an article's own manifest (its first content stack). Asset paths are relative to
     * directory. The id and index are left null, since the article already has them. In a
     * right-binding folio a horizontal article's tiles run from the last page to the first.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File directory, boolean isRightBinding) throws FolioReaderException {
        // A throwaway descriptor collects the folio attributes so that each stack can take the
        // folio's versions, orientation and dimensions; with topLevel false the stack root stays
        // the given directory and the content element is read.
        List<ContentStack> stacks = readFolioXml(in, new FolioDescriptor(), directory, false);

        // Only the first stack is used; a manifest with none cannot produce an article.
        if (stacks.isEmpty()) {
            throw new FolioReaderException("The article manifest holds no content stack");
        }

        ContentStack stack = stacks.get(0);
        ArticleDescriptor article = createArticleDescriptor(stack);

        // When createArticleDescriptor left orientations null, they are derived from which page
        // lists are filled: only landscape assets gives LANDSCAPE_ONLY, both gives BOTH, and no
        // assets at all gives NONE.
        if (article.orientations == null) {
            boolean portrait = !stack.portraitAssets.isEmpty();
            boolean landscape = !stack.landscapeAssets.isEmpty();
            article.orientations = portrait && landscape ? SupportedOrientations.BOTH
                    : portrait ? SupportedOrientations.PORTRAIT_ONLY
                    : landscape ? SupportedOrientations.LANDSCAPE_ONLY : SupportedOrientations.NONE;
        }

        // Only right-binding folios with horizontal layout reverse the tile order; vertical
        // articles keep reading order top to bottom.
        boolean reversed = isRightBinding && stack.layout == LayoutType.HORIZONTAL;
        TargetDimension target = stack.targetDimensions;

        // The portrait page is narrow by wide and the landscape page wide by narrow, so narrow 768
        // and wide 1024 give a 768x1024 portrait page and a 1024x768 landscape page. The boolean
        // tells createTiles which bounds of each overlay to use.
        article.portraitTiles = createTiles(stack.portraitAssets, stack.portraitOverlays, false, stack.layout,
                new Dimension(target.narrowDimension, target.wideDimension), reversed);
        article.landscapeTiles = createTiles(stack.landscapeAssets, stack.landscapeOverlays, true, stack.layout,
                new Dimension(target.wideDimension, target.narrowDimension), reversed);
        // Page counts are tile counts, so a paginated PDF asset counts once per page it was split
        // into.
        article.portraitPages = article.portraitTiles.size();
        article.landscapePages = article.landscapeTiles.size();

        return article;
    }

    // -------------------------------------------------------------------------
    // Folio and content stacks
    // -------------------------------------------------------------------------

    private List<ContentStack> readFolioXml(InputStream in, FolioDescriptor folio, File directory, boolean topLevel) throws FolioReaderException {
        // Filled in document order and returned after the stream is closed; it stays empty when
        // the manifest has no contentStacks element.
        List<ContentStack> stacks = new ArrayList<ContentStack>();

        try {
            XmlPullParser parser = createParser(in);
            // nextTag passes over whitespace and comments to the first start tag, and require
            // throws unless that root element is named folio.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "folio");

            folio.id = parser.getAttributeValue(null, "id");
            folio.formatVersion = readVersion(parser, "formatVersion", null);
            // formatVersion stays null when absent, while the target viewer version falls back to
            // the shared default constant.
            folio.targetViewerVersion = readVersion(parser, "targetViewerVersion", FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);
            String orientation = parser.getAttributeValue(null, "orientation");
            // The descriptor's orientation is only replaced when the attribute is present, so
            // stacks later inherit whatever value it already has.
            if (orientation != null) {
                folio.orientation = SupportedOrientations.fromString(orientation);
            }
            // The one-argument conversion is used here, unlike stack attributes, which pass their
            // field's current value as the fallback.
            folio.isRightBinding = convertToBoolean(parser.getAttributeValue(null, "isRightBinding"));
            // Absent dimensions give 0x0, which stands for any screen.
            folio.targetDimensions = TargetDimension.fromString(parser.getAttributeValue(null, "targetDimensions"));
            // Date text that cannot be parsed raises ParseException, which the catch below turns
            // into FolioReaderException.
            folio.date = parseDateString(parser.getAttributeValue(null, "date"));
            folio.lastUpdated = parseDateString(parser.getAttributeValue(null, "lastUpdated"));

            // Unknown children of folio are passed over whole so the loop stays aligned on folio's
            // own children.
            while (nextChild(parser)) {
                String tag = parser.getName();

                if (tag.equals("metadata")) {
                    readFolioMetadata(parser, folio);
                } else if (tag.equals("contentStacks")) {
                    // This inner loop reads contentStacks to its end tag, so the outer nextChild
                    // resumes at the next sibling of contentStacks.
                    while (nextChild(parser)) {
                        if (parser.getName().equals("contentStack")) {
                            stacks.add(readContentStack(parser, folio, directory, topLevel));
                        } else {
                            skip(parser);
                        }
                    }
                } else {
                    skip(parser);
                }
            }
        } catch (XmlPullParserException | IOException | IllegalArgumentException | ParseException e) {
            // Number text rejected by Float.parseFloat raises NumberFormatException, an
            // IllegalArgumentException, as do bad colors from Color.parseColor, missing
            // coordinates and malformed ad key values, so these all arrive here as
            // FolioReaderException with the cause kept.
            throw new FolioReaderException(e);
        } finally {
            if (in != null) {
                // Closing happens on success and failure alike, and a failure to close is
                // swallowed so it cannot replace the result or the exception already being thrown.
                try { in.close(); } catch (Exception ignore) {}
            }
        }

        return stacks;
    }

    private void readFolioMetadata(XmlPullParser parser, FolioDescriptor folio) throws XmlPullParserException, IOException {
        // Only three metadata fields are kept; any other element is passed over, and a repeated
        // element overwrites the earlier value.
        while (nextChild(parser)) {
            String tag = parser.getName();

            if (tag.equals("magazineTitle")) {
                folio.magazineTitle = readText(parser);
            } else if (tag.equals("folioNumber")) {
                folio.folioNumber = readText(parser);
            } else if (tag.equals("description")) {
                folio.description = readText(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * A stack takes the folio's versions, orientation and dimensions unless it gives its own. Its
     * content is read only from an article's manifest.
     */
    private ContentStack readContentStack(XmlPullParser parser, FolioDescriptor folio, File directory, boolean topLevel)
            throws XmlPullParserException, IOException, ParseException {
        ContentStack stack = new ContentStack();

        // The id is required; a stack without one ends the whole read with an
        // XmlPullParserException.
        stack.id = requireAttribute(parser, "id");
        stack.subFolio = parser.getAttributeValue(null, "subFolio");
        // At top level the root is a subdirectory named by subFolio, or by id when subFolio is
        // absent: directory /f with subFolio a1 gives /f/a1. In an article manifest the root is
        // the manifest's own directory.
        stack.root = topLevel ? new File(directory, stack.subFolio != null ? stack.subFolio : stack.id) : directory;
        stack.formatVersion = folio.formatVersion;
        stack.targetViewerVersion = folio.targetViewerVersion;

        String orientation = parser.getAttributeValue(null, "orientation");
        // A stack's own orientation and dimensions replace the folio's; without them the folio
        // values are shared.
        stack.orientation = orientation != null ? SupportedOrientations.fromString(orientation) : folio.orientation;
        String dimensions = parser.getAttributeValue(null, "targetDimensions");
        stack.targetDimensions = dimensions != null ? TargetDimension.fromString(dimensions) : folio.targetDimensions;

        String layout = parser.getAttributeValue(null, "layout");
        if (layout != null) {
            // Without a layout attribute the stack keeps the layout it was constructed with.
            stack.layout = LayoutType.fromString(layout);
        }
        String smoothScrolling = parser.getAttributeValue(null, "smoothScrolling");
        if (smoothScrolling != null) {
            // smoothScrolling uses the orientation vocabulary to say in which orientations the
            // article scrolls smoothly; createArticleDescriptor turns it into two booleans.
            stack.smoothScrolling = SupportedOrientations.fromString(smoothScrolling);
        }
        // Each flag passes its current value as the fallback, so an absent attribute leaves the
        // ContentStack's own default in place.
        stack.alwaysDisplayOverlays = convertToBoolean(parser.getAttributeValue(null, "alwaysDisplayOverlays"), stack.alwaysDisplayOverlays);
        stack.enableZooming = convertToBoolean(parser.getAttributeValue(null, "enableZooming"), stack.enableZooming);
        stack.isTrustedContent = convertToBoolean(parser.getAttributeValue(null, "isTrustedContent"), stack.isTrustedContent);
        String toc = parser.getAttributeValue(null, "toc");
        if (toc != null) {
            // The toc path is relative to the stack root, so root must be set before this line.
            stack.toc = Uri.fromFile(new File(stack.root, toc));
        }
        stack.lastUpdated = parseDateString(parser.getAttributeValue(null, "lastUpdated"));

        // Fresh lists are set even for top-level stacks, whose content is never read, so later
        // code can call isEmpty and iterate without null checks.
        stack.portraitAssets = new ArrayList<ContentStackAsset>();
        stack.landscapeAssets = new ArrayList<ContentStackAsset>();
        stack.portraitOverlays = new ArrayList<Overlay>();
        stack.landscapeOverlays = new ArrayList<Overlay>();

        while (nextChild(parser)) {
            String tag = parser.getName();

            if (tag.equals("metadata")) {
                readStackMetadata(parser, stack);
            } else if (tag.equals("content") && !topLevel) {
                readContent(parser, stack);
            } else {
                skip(parser);
            }
        }

        return stack;
    }

    /**
     * Elements other than the known ones are kept as other metadata.
     */
    private void readStackMetadata(XmlPullParser parser, ContentStack stack) throws XmlPullParserException, IOException {
        // A repeated known element overwrites the earlier value, while tags and intents append to
        // the stack's lists.
        while (nextChild(parser)) {
            String tag = parser.getName();

            if (tag.equals("title")) {
                stack.title = readText(parser);
            } else if (tag.equals("description")) {
                stack.description = readText(parser);
            } else if (tag.equals("author")) {
                stack.author = readText(parser);
            } else if (tag.equals("kicker")) {
                stack.kicker = readText(parser);
            } else if (tag.equals("section")) {
                stack.section = readText(parser);
            } else if (tag.equals("tags")) {
                readTextList(parser, "tag", stack.tags);
            } else if (tag.equals("intents")) {
                readTextList(parser, "intent", stack.intents);
            } else if (tag.equals("hasPhoto")) {
                stack.hasPhoto = convertToBoolean(readText(parser));
            } else if (tag.equals("hasVideo")) {
                stack.hasVideo = convertToBoolean(readText(parser));
            } else if (tag.equals("hasAudio")) {
                stack.hasAudio = convertToBoolean(readText(parser));
            } else if (tag.equals("hasSlideshow")) {
                stack.hasSlideshow = convertToBoolean(readText(parser));
            } else if (tag.equals("isAdvertisement")) {
                stack.isAdvertisement = convertToBoolean(readText(parser));
            } else if (tag.equals("hideFromToc")) {
                stack.hideFromToc = convertToBoolean(readText(parser));
            } else {
                // Any other element is kept by its name with its trimmed text; a repeated name
                // keeps the last value.
                stack.otherMetadata.put(tag, readText(parser));
            }
        }
    }

    private void readContent(XmlPullParser parser, ContentStack stack) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            String tag = parser.getName();

            if (tag.equals("assets")) {
                while (nextChild(parser)) {
                    if (parser.getName().equals("asset")) {
                        // The landscape attribute must be read before readContentStackAsset moves
                        // the parser off this start tag, since XmlPullParser only gives attributes
                        // on a START_TAG event.
                        boolean landscape = convertToBoolean(parser.getAttributeValue(null, "landscape"));
                        ContentStackAsset asset = readContentStackAsset(parser, stack.root);
                        (landscape ? stack.landscapeAssets : stack.portraitAssets).add(asset);
                    } else {
                        skip(parser);
                    }
                }
            } else if (tag.equals("overlays")) {
                // An overlay goes to the list of each orientation it has bounds for, so one with
                // both bounds is in both lists as the same object.
                for (Overlay overlay : readOverlays(parser, stack.root)) {
                    addByBounds(overlay, stack.portraitOverlays, stack.landscapeOverlays);
                }
            } else {
                skip(parser);
            }
        }
    }

    private ContentStackAsset readContentStackAsset(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        ContentStackAsset asset = new ContentStackAsset();

        // A repeated content, thumbnail or scrubber element replaces the earlier rendition; other
        // children are passed over.
        while (nextChild(parser)) {
            String tag = parser.getName();

            if (tag.equals("content")) {
                asset.content = readRendition(parser, root);
            } else if (tag.equals("thumbnail")) {
                asset.thumbnail = readRendition(parser, root);
            } else if (tag.equals("scrubber")) {
                asset.scrubber = readRendition(parser, root);
            } else {
                skip(parser);
            }
        }

        // Thumbnail and scrubber are optional, but a page without its content rendition cannot be
        // drawn, so the read fails here.
        if (asset.content == null) {
            throw new XmlPullParserException("A page asset has no content rendition", parser, null);
        }

        return asset;
    }

    private AssetRendition readRendition(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        AssetRendition rendition = new AssetRendition();

        String type = parser.getAttributeValue(null, "type");
        // A rendition without a type attribute is treated as a raster image.
        rendition.type = type != null ? AssetType.fromString(type) : AssetType.RASTER;
        // The source attribute is required and taken relative to the stack root.
        rendition.source = Uri.fromFile(new File(root, requireAttribute(parser, "source")));
        // Null when neither width nor height is given, in which case createTiles falls back to the
        // page size.
        rendition.size = readSize(parser);
        rendition.paginated = convertToBoolean(parser.getAttributeValue(null, "paginated"));
        // All attributes are read first; skip then consumes the element to its end tag so the
        // caller's nextChild loop stays aligned.
        skip(parser);

        return rendition;
    }

    private ArticleDescriptor createArticleDescriptor(ContentStack stack) {
        ArticleDescriptor article = new ArticleDescriptor();

        article.root = stack.root;
        article.section = stack.section;
        article.orientations = stack.orientation;
        article.targetDimensions = stack.targetDimensions;
        article.formatVersion = stack.formatVersion;
        article.targetViewerVersion = stack.targetViewerVersion;
        // One layout attribute drives both orientations' layout policies.
        article.portraitLayoutPolicy = stack.layout;
        article.landscapeLayoutPolicy = stack.layout;
        // BOTH sets both flags, PORTRAIT_ONLY only the portrait one, LANDSCAPE_ONLY only the
        // landscape one; NONE or a missing value leaves both false.
        article.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        article.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        article.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        article.enableZooming = stack.enableZooming;
        article.isTrustedContent = stack.isTrustedContent;
        article.title = stack.title;
        article.description = stack.description;
        article.author = stack.author;
        article.kicker = stack.kicker;
        // The descriptor gets the stack's own list and map objects, not copies, so changing one
        // changes the other.
        article.tags = stack.tags;
        article.intents = stack.intents;
        article.otherMetadata = stack.otherMetadata;
        article.hasPhoto = stack.hasPhoto;
        article.hasVideo = stack.hasVideo;
        article.hasAudio = stack.hasAudio;
        article.hasSlideshow = stack.hasSlideshow;
        article.isAdvertisement = stack.isAdvertisement;
        article.hideFromToc = stack.hideFromToc;
        article.lastUpdated = stack.lastUpdated;
        // A file URI string, which parses back to a Uri with an absolute path.
        article.tocThumbnail = stack.toc != null ? stack.toc.toString() : null;

        return article;
    }

    // -------------------------------------------------------------------------
    // Tiles
    // -------------------------------------------------------------------------

    /**
     * One tile per asset, and per page of a paginated PDF. Tiles follow each other along the
     * layout axis and are scaled to the page's width (vertical) or height (horizontal); with no
     * page size the asset size is used. Each top-level overlay goes to the tile where its bounds
     * start; when the tiles are reversed it keeps its place within that page.
     */
    private List<Tile> createTiles(List<ContentStackAsset> assets, List<Overlay> overlays, boolean landscape,
                                   LayoutType layout, Dimension page, boolean reversed) {
        // In horizontal layout tiles run left to right and are sized by page height; in vertical
        // layout they run top to bottom and are sized by page width.
        boolean horizontal = layout == LayoutType.HORIZONTAL;
        List<Asset[]> entries = new ArrayList<Asset[]>();
        List<Dimension> extents = new ArrayList<Dimension>();

        // Each asset yields one entry per tile, holding content, thumbnail and scrubber assets;
        // pages split from one PDF share the same thumbnail and scrubber objects.
        for (ContentStackAsset stackAsset : assets) {
            AssetRendition content = stackAsset.content;
            // An asset without its own size takes the page size; with a 0x0 page too it stays 0x0.
            Dimension size = content.size != null ? content.size : page;
            // Thumbnail and scrubber always use page index 0 and the page size as their fallback
            // size.
            Asset thumbnail = stackAsset.thumbnail != null ? createAsset(stackAsset.thumbnail, 0, page) : null;
            Asset scrubber = stackAsset.scrubber != null ? createAsset(stackAsset.scrubber, 0, page) : null;

            int pageCount = 1;
            int pageLength = horizontal ? page.width : page.height;
            // A paginated PDF is split into as many pages as fit its scaled length. Vertical page
            // 768x1024 and asset 768x3072 give a scaled length of 3072, so round(3072 / 1024) = 3
            // pages. With no page length there is nothing to divide by, so the PDF stays one tile.
            if (content.type == AssetType.PDF && content.paginated && pageLength > 0) {
                pageCount = Math.max(1, Math.round(scaledExtent(size, page, horizontal) / (float) pageLength));
                // Integer division drops any remainder: a 3000 high asset over 3 pages gives 1000
                // per page.
                size = horizontal ? new Dimension(size.width / pageCount, size.height) : new Dimension(size.width, size.height / pageCount);
            }

            for (int i = 0; i < pageCount; i++) {
                // Each page of a split PDF gets its own PdfAsset with its page index; other assets
                // make a single entry with index 0.
                entries.add(new Asset[] { createAsset(content, i, size), thumbnail, scrubber });
                extents.add(size);
            }
        }

        // Start offsets along the axis in reading order, taken before any reversal, since the
        // manifest places overlays in reading coordinates. Three pages 1024 long start at 0, 1024
        // and 2048.
        int[] readingStarts = new int[entries.size()];
        int offset = 0;
        for (int i = 0; i < entries.size(); i++) {
            readingStarts[i] = offset;
            offset += scaledExtent(extents.get(i), page, horizontal);
        }

        // Display order: reading order, or reversed for right-binding horizontal articles.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < entries.size(); i++) {
            order.add(i);
        }
        if (reversed) {
            Collections.reverse(order);
        }

        // Indexed by reading position, while the list follows display order.
        Tile[] tilesByEntry = new Tile[entries.size()];
        // Tiles in display order; each tile's index is its position in this list.
        List<Tile> tiles = new ArrayList<Tile>();
        offset = 0;
        // Tiles are laid end to end from offset 0 in display order, each as long as its asset
        // scaled to the page breadth.
        for (int entryIndex : order) {
            Dimension extent = extents.get(entryIndex);
            int length = scaledExtent(extent, page, horizontal);
            // Breadth is the page's side across the axis, or the asset's own when the page has no
            // size.
            int breadth = horizontal ? (page.height > 0 ? page.height : extent.height) : (page.width > 0 ? page.width : extent.width);
            // Vertical example: page width 768 and three pages of length 1024 give bounds
            // (0,0,768,1024), (0,1024,768,2048) and (0,2048,768,3072).
            Rect bounds = horizontal ? new Rect(offset, 0, offset + length, breadth) : new Rect(0, offset, breadth, offset + length);
            Asset[] entry = entries.get(entryIndex);

            Tile tile = new Tile(tiles.size(), entry[0], bounds, entry[1], entry[2]);
            tiles.add(tile);
            tilesByEntry[entryIndex] = tile;
            offset += length;
        }

        // With no tiles there is nowhere to place overlays, so they are not attached to anything.
        if (!tiles.isEmpty()) {
            for (Overlay overlay : overlays) {
                // These overlays came through addByBounds, so the bounds of the orientation being
                // laid out are never null here.
                Rect bounds = landscape ? overlay.landscapeBounds : overlay.portraitBounds;
                int start = horizontal ? bounds.left : bounds.top;
                int entryIndex = 0;
                // Finds the last entry whose reading start is at or before the overlay's start.
                // With starts 0, 1024 and 2048, an overlay whose top is 1500 lands on entry 1; a
                // start below 0 stays on entry 0.
                while (entryIndex + 1 < readingStarts.length && readingStarts[entryIndex + 1] <= start) {
                    entryIndex++;
                }

                Tile tile = tilesByEntry[entryIndex];
                // Shift is the distance between where the entry sits in reading order and where
                // its tile is displayed. Reversed, three 1024 wide pages put entry 0 at left 2048,
                // so an overlay at left 100 moves by 2048 to 2148.
                int shift = (horizontal ? tile.bounds.left : tile.bounds.top) - readingStarts[entryIndex];
                if (shift != 0) {
                    // The overlay's own Rect is moved in place, so its stored bounds become
                    // display coordinates; the other orientation's Rect is a separate object and
                    // is unaffected.
                    bounds.offset(horizontal ? shift : 0, horizontal ? 0 : shift);
                }
                tile.overlays.add(overlay);
            }
        }

        return tiles;
    }

    /**
     * The asset's length along the layout axis once scaled to the page's breadth.
     */
    private static int scaledExtent(Dimension size, Dimension page, boolean horizontal) {
        // Scales the asset so its cross side matches the page. Horizontal page height 768 and
        // asset 2048x1536 give round(2048 * 768 / 1536) = 1024. When either side is zero the raw
        // length is returned, which also avoids a division by zero.
        if (horizontal) {
            return (page.height > 0 && size.height > 0) ? Math.round(size.width * (float) page.height / size.height) : size.width;
        }
        return (page.width > 0 && size.width > 0) ? Math.round(size.height * (float) page.width / size.width) : size.height;
    }

    private static Asset createAsset(AssetRendition rendition, int pageIndex, Dimension defaultSize) {
        // The rendition's own size wins; the fallback is only used when the manifest gave none.
        Dimension size = rendition.size != null ? rendition.size : defaultSize;

        // The page index matters only for PDF assets; any type other than PDF or HTML becomes a
        // raster asset.
        switch (rendition.type) {
            case PDF:
                return new PdfAsset(rendition.source, pageIndex, size);
            case HTML:
                return new HtmlAsset(rendition.source, size);
            default:
                return new RasterAsset(rendition.source, size);
        }
    }

    // -------------------------------------------------------------------------
    // Overlays
    // -------------------------------------------------------------------------

    /**
     * What one overlay element holds before it is turned into its model class. Simple child
     * elements are kept as settings by element name.
     */
    private static final class OverlayElement {
        String id;
        OverlayType type;
        /**
         * Filled by readOverlay with every child that has no special handling, keyed by element
         * name with trimmed text; a repeated name keeps the last value.
         */
        final Map<String, String> settings = new HashMap<String, String>();
        /**
         * Keyed by the names in RECT_ELEMENTS; a rectangle absent from the manifest is simply
         * missing, giving null bounds.
         */
        final Map<String, Rect> rects = new HashMap<String, Rect>();
        final List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
        final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
        /**
         * Children arrive already converted, so nested containers and slideshows are final model
         * overlays by the time the parent is built.
         */
        final List<Overlay> children = new ArrayList<Overlay>();
        /**
         * Keeps the states in document order, which convertContainer relies on when it falls back
         * to the first state as the default.
         */
        final LinkedHashMap<String, Set<String>> states = new LinkedHashMap<String, Set<String>>();
        final List<OverlayEvent> events = new ArrayList<OverlayEvent>();
        /**
         * Set only when the element has portraitLayout or landscapeLayout children, which only
         * slideshows use.
         */
        SlideshowOverlay.Layout portraitLayout;
        SlideshowOverlay.Layout landscapeLayout;

        String string(String name) {
            return settings.get(name);
        }

        boolean bool(String name, boolean defaultValue) {
            // Returns the fallback when the setting is absent; it is given the model field's
            // current value by each caller.
            return convertToBoolean(settings.get(name), defaultValue);
        }

        int integer(String name, int defaultValue) {
            return convertToInt(settings.get(name), defaultValue);
        }

        float number(String name, float defaultValue) {
            String value = settings.get(name);
            // Text that is not a float makes Float.parseFloat throw NumberFormatException, which
            // readFolioXml reports as FolioReaderException.
            return value != null ? Float.parseFloat(value) : defaultValue;
        }

        int color(String name, int defaultValue) {
            String value = settings.get(name);
            // An empty value is rejected here with its setting name; non-empty values go to
            // Color.parseColor, which accepts #RRGGBB, #AARRGGBB and named colors and throws
            // IllegalArgumentException otherwise.
            if (value != null && value.isEmpty()) {
                throw new IllegalArgumentException("Empty color " + name);
            }
            return value != null ? Color.parseColor(value) : defaultValue;
        }
    }

    private List<Overlay> readOverlays(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        List<Overlay> overlays = new ArrayList<Overlay>();

        while (nextChild(parser)) {
            if (parser.getName().equals("overlay")) {
                // addAll because one overlay element can yield several overlays, as a slideshow
                // does, or none.
                overlays.addAll(readOverlay(parser, root));
            } else {
                skip(parser);
            }
        }

        return overlays;
    }

    /**
     * A slideshow gives its multi-state overlay followed by its buttons; an application overlay
     * gives nothing.
     */
    private List<Overlay> readOverlay(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
        OverlayElement element = new OverlayElement();
        // Both id and type are required; a missing one ends the read with an
        // XmlPullParserException naming the element.
        element.id = requireAttribute(parser, "id");
        element.type = OverlayType.fromString(requireAttribute(parser, "type"));

        while (nextChild(parser)) {
            String tag = parser.getName();

            // Rectangle names are checked first so they never end up as text settings; the final
            // else takes every remaining element as a setting.
            if (RECT_ELEMENTS.contains(tag)) {
                element.rects.put(tag, readRect(parser));
            } else if (tag.equals("assets")) {
                readOverlayAssets(parser, element.assets);
            } else if (tag.equals("bindings")) {
                readBindings(parser, element.bindings);
            } else if (tag.equals("overlays")) {
                // Nested overlays are read and converted recursively before this overlay is built,
                // so they come back as final model objects.
                element.children.addAll(readOverlays(parser, root));
            } else if (tag.equals("states")) {
                readStates(parser, element.states);
            } else if (tag.equals("events")) {
                readEvents(parser, element.events);
            } else if (tag.equals("portraitLayout")) {
                element.portraitLayout = readSlideshowLayout(parser);
            } else if (tag.equals("landscapeLayout")) {
                element.landscapeLayout = readSlideshowLayout(parser);
            } else {
                element.settings.put(tag, readText(parser));
            }
        }

        List<Overlay> overlays = new ArrayList<Overlay>();

        // Settings are all collected before the switch because the builders look them up by name,
        // in any order the manifest wrote them.
        switch (element.type) {
            case AD:
                overlays.add(createAdOverlay(element));
                break;
            case AUDIO:
                overlays.add(createAudioOverlay(element, root));
                break;
            case BUTTON:
                overlays.add(createButtonOverlay(element, root));
                break;
            case CONTAINER:
                // A container is never returned as is; it is immediately rewritten as a scrollable
                // frame or a multi-state overlay.
                overlays.add(convertContainer(createContainerOverlay(element)));
                break;
            case HYPERLINK:
                overlays.add(createHyperlinkOverlay(element, root));
                break;
            case IMAGE:
                overlays.add(createImageOverlay(element, root));
                break;
            case IMAGE_PAN:
                overlays.add(createImagePanOverlay(element, root));
                break;
            case IMAGE_SEQUENCE:
                overlays.add(createImageSequenceOverlay(element, root));
                break;
            case PANORAMA:
                overlays.add(createPanoramaOverlay(element, root));
                break;
            case SCROLLABLE_FRAME:
                overlays.add(createScrollableFrameOverlay(element));
                break;
            case SLIDESHOW:
                overlays.addAll(convertSlideshow(createSlideshowOverlay(element, root)));
                break;
            case VIDEO:
                overlays.add(createVideoOverlay(element, root));
                break;
            case WEBVIEW:
                overlays.add(createWebviewOverlay(element, root));
                break;
            default:
                // Unsupported types are logged and dropped, so the element yields an empty list
                // and reading continues.
                DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring %s overlay %s, which this viewer does not show", element.type, element.id);
                break;
        }

        return overlays;
    }

    private void readOverlayAssets(XmlPullParser parser, List<OverlayAsset> assets) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            if (parser.getName().equals("asset")) {
                OverlayAsset asset = new OverlayAsset();
                // The source is required and kept as written; createAsset resolves it against the
                // root later.
                asset.source = requireAttribute(parser, "source");
                asset.id = parser.getAttributeValue(null, "id");
                asset.tag = parser.getAttributeValue(null, "tag");
                String type = parser.getAttributeValue(null, "type");
                if (type != null) {
                    // The type is set only when given, so otherwise OverlayAsset keeps the type it
                    // was constructed with.
                    asset.type = AssetType.fromString(type);
                }
                asset.isLandscape = convertToBoolean(parser.getAttributeValue(null, "landscape"));
                // Null when no size is written, so createAsset falls back to the overlay's bounds.
                asset.size = readSize(parser);
                assets.add(asset);
            }
            // Called for every child, asset or not, after its attributes are read, so each child
            // is consumed to its end tag.
            skip(parser);
        }
    }

    /**
     * Without a size of its own an asset takes the size of its overlay in that orientation.
     */
    private static Asset createAsset(OverlayAsset asset, Overlay overlay, File root) {
        // Overlay asset sources are always files under the root, unlike resolveUri, which keeps a
        // URI that has a scheme.
        Uri uri = Uri.fromFile(new File(root, asset.source));
        Dimension size = asset.size;
        if (size == null) {
            // Needs the overlay's bounds, so callers run applyCommon first. Portrait bounds from
            // (100,50) to (400,250) give a 300x200 asset; with no bounds the size is 0x0.
            Rect bounds = asset.isLandscape ? overlay.landscapeBounds : overlay.portraitBounds;
            size = bounds != null ? new Dimension(bounds.width(), bounds.height()) : new Dimension(0, 0);
        }

        switch (asset.type) {
            case PDF:
                return new PdfAsset(uri, 0, size);
            case HTML:
                return new HtmlAsset(uri, size);
            default:
                return new RasterAsset(uri, size);
        }
    }

    private static void applyCommon(Overlay overlay, OverlayElement element) {
        // Bounds come only from the rects map; an overlay without a bounds element gets null there
        // and addByBounds leaves it out of that orientation.
        overlay.portraitBounds = element.rects.get("portraitBounds");
        overlay.landscapeBounds = element.rects.get("landscapeBounds");
        overlay.contentDescriptionForAutomation = element.string("contentDescriptionForAutomation");

        // Only overlays that can hold bindings receive them; bindings on other types are read and
        // then dropped.
        if (overlay instanceof BindableOverlay) {
            ((BindableOverlay) overlay).bindings.addAll(element.bindings);
        }
    }

    /**
     * A relative path is a file under the article directory; a URI with a scheme is kept as is.
     */
    private static Uri resolveUri(String value, File root) {
        if (value == null) {
            return null;
        }
        Uri uri = Uri.parse(value);
        // A value with no scheme, such as media/clip.mp4, becomes a file under the root; a value
        // with a scheme, such as http, is used unchanged.
        return uri.getScheme() == null ? Uri.fromFile(new File(root, value)) : uri;
    }

    private static Set<String> splitList(String value) {
        // Items are trimmed, blank ones dropped, and repeats kept once in first order: " a, b,,a "
        // gives a and b.
        Set<String> items = new LinkedHashSet<String>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private AdOverlay createAdOverlay(OverlayElement element) {
        AdOverlay overlay = new AdOverlay(element.id);
        applyCommon(overlay, element);

        // Provider and slot name are replaced only when given, so the AdOverlay's own values stay
        // otherwise.
        if (element.string("provider") != null) {
            overlay.provider = element.string("provider");
        }
        if (element.string("slotName") != null) {
            overlay.slotName = element.string("slotName");
        }
        overlay.keywords.addAll(splitList(element.string("keywords")));
        overlay.blockingKeywords.addAll(splitList(element.string("blockingKeywords")));
        // Pairs are written key=value and separated by commas.
        for (String pair : splitList(element.string("keyValues"))) {
            int separator = pair.indexOf('=');
            if (separator < 0) {
                throw new IllegalArgumentException("Ad key value without '=': " + pair);
            }
            overlay.keyValues.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
        }

        return overlay;
    }

    private AudioOverlay createAudioOverlay(OverlayElement element, File root) {
        AudioOverlay overlay = new AudioOverlay(element.id);
        applyCommon(overlay, element);

        // A relative uri is taken as a file under the article directory.
        overlay.uri = resolveUri(element.string("uri"), root);
        overlay.autoStart = element.bool("autoStart", overlay.autoStart);
        overlay.autoStartDelay = element.integer("autoStartDelay", overlay.autoStartDelay);
        overlay.continuePlayingInBackground = element.bool("continuePlayingInBackground", overlay.continuePlayingInBackground);
        overlay.portraitPlayAssets = new ArrayList<Asset>();
        overlay.landscapePlayAssets = new ArrayList<Asset>();
        overlay.portraitPauseAssets = new ArrayList<Asset>();
        overlay.landscapePauseAssets = new ArrayList<Asset>();

        // Assets are sorted by tag and orientation; assets with any tag other than play or pause
        // end up in none of the four lists.
        for (OverlayAsset asset : element.assets) {
            Asset created = createAsset(asset, overlay, root);
            if ("play".equals(asset.tag)) {
                (asset.isLandscape ? overlay.landscapePlayAssets : overlay.portraitPlayAssets).add(created);
            } else if ("pause".equals(asset.tag)) {
                (asset.isLandscape ? overlay.landscapePauseAssets : overlay.portraitPauseAssets).add(created);
            }
        }

        return overlay;
    }

    private ButtonOverlay createButtonOverlay(OverlayElement element, File root) {
        ButtonOverlay overlay = new ButtonOverlay(element.id);
        applyCommon(overlay, element);

        // The duration is an int setting; a non-numeric value goes through convertToInt with the
        // current value as fallback.
        overlay.stateTransitionDuration = element.integer("stateTransitionDuration", overlay.stateTransitionDuration);

        // For each tag and orientation the last matching asset in document order wins.
        for (OverlayAsset asset : element.assets) {
            Asset created = createAsset(asset, overlay, root);
            if ("normal".equals(asset.tag)) {
                if (asset.isLandscape) {
                    overlay.landscapeNormalAsset = created;
                } else {
                    overlay.portraitNormalAsset = created;
                }
            } else if ("down".equals(asset.tag)) {
                if (asset.isLandscape) {
                    overlay.landscapeDownAsset = created;
                } else {
                    overlay.portraitDownAsset = created;
                }
            } else if ("disabled".equals(asset.tag)) {
                if (asset.isLandscape) {
                    overlay.landscapeDisabledAsset = created;
                } else {
                    overlay.portraitDisabledAsset = created;
                }
            } else if ("selected".equals(asset.tag) && asset.isLandscape) {
                overlay.landscapeSelectedAsset = created;
            }
        }

        return overlay;
    }

    private HyperlinkOverlay createHyperlinkOverlay(OverlayElement element, File root) {
        HyperlinkOverlay overlay = new HyperlinkOverlay(element.id);
        applyCommon(overlay, element);

        // Kept as written: the link handler resolves relative HTMLResources links itself.
        String uri = element.string("uri");
        overlay.uri = uri != null ? Uri.parse(uri) : null;
        overlay.uriDescription = element.string("uriDescription");
        overlay.requestNavigationConfirmation = element.bool("requestNavigationConfirmation", overlay.requestNavigationConfirmation);
        overlay.openInApplication = element.bool("openInApplication", overlay.openInApplication);
        // The up and down state images are resolved against the article directory when relative.
        overlay.upStateAssetUri = resolveUri(element.string("upStateAssetUri"), root);
        overlay.downStateAssetUri = resolveUri(element.string("downStateAssetUri"), root);

        return overlay;
    }

    private ImageOverlay createImageOverlay(OverlayElement element, File root) {
        ImageOverlay overlay = new ImageOverlay(element.id);
        applyCommon(overlay, element);

        // Colors accept the forms Color.parseColor knows; an absent setting keeps the overlay's
        // current color.
        overlay.backgroundColor = element.color("backgroundColor", overlay.backgroundColor);
        overlay.pdfBackgroundColor = element.color("pdfBackgroundColor", overlay.pdfBackgroundColor);
        // Enum settings are converted only when present, so their defaults survive otherwise.
        if (element.string("scalingBehavior") != null) {
            overlay.scalingBehavior = ScalingBehavior.fromString(element.string("scalingBehavior"));
        }
        if (element.string("verticalJustification") != null) {
            overlay.verticalJustification = VerticalJustification.fromString(element.string("verticalJustification"));
        }
        if (element.string("horizontalJustification") != null) {
            overlay.horizontalJustification = HorizontalJustification.fromString(element.string("horizontalJustification"));
        }

        // Assets tagged pdfThumbnail fill the thumbnail slots; every other asset, tagged or not,
        // becomes the main image, and the last one in each orientation wins.
        for (OverlayAsset asset : element.assets) {
            Asset created = createAsset(asset, overlay, root);
            if ("pdfThumbnail".equals(asset.tag)) {
                if (asset.isLandscape) {
                    overlay.landscapePdfThumbnail = created;
                } else {
                    overlay.portraitPdfThumbnail = created;
                }
            } else if (asset.isLandscape) {
                overlay.landscapeAsset = created;
            } else {
                overlay.portraitAsset = created;
            }
        }

        return overlay;
    }

    private ImagePanOverlay createImagePanOverlay(OverlayElement element, File root) {
        ImagePanOverlay overlay = new ImagePanOverlay(element.id);
        applyCommon(overlay, element);

        // Written as "x,y", each a fraction of the image.
        String anchor = element.string("anchorPoint");
        // "0.5, 0.25" gives PointF(0.5, 0.25); any other number of comma-separated parts throws,
        // as does text that is not a float.
        if (anchor != null) {
            String[] parts = anchor.split(",");
            if (parts.length != 2) {
                throw new IllegalArgumentException("anchorPoint needs two numbers: " + anchor);
            }
            overlay.anchorPoint = new PointF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()));
        }
        // Initial viewports are optional and stay null when absent.
        overlay.portraitInitialViewport = element.rects.get("portraitInitialViewport");
        overlay.landscapeInitialViewport = element.rects.get("landscapeInitialViewport");

        // Unlike ImageOverlay, the first asset in each orientation is kept and later ones are
        // ignored.
        for (OverlayAsset asset : element.assets) {
            if (asset.isLandscape) {
                if (overlay.landscapeAsset == null) {
                    overlay.landscapeAsset = createAsset(asset, overlay, root);
                }
            } else if (overlay.portraitAsset == null) {
                overlay.portraitAsset = createAsset(asset, overlay, root);
            }
        }

        return overlay;
    }

    private ImageSequenceOverlay createImageSequenceOverlay(OverlayElement element, File root) {
        ImageSequenceOverlay overlay = new ImageSequenceOverlay(element.id);
        applyCommon(overlay, element);

        overlay.circularViewEnabled = element.bool("circularViewEnabled", overlay.circularViewEnabled);
        overlay.swipeEnabled = element.bool("swipeEnabled", overlay.swipeEnabled);
        overlay.tapEnabled = element.bool("tapEnabled", overlay.tapEnabled);
        overlay.framesPerSecond = element.number("framesPerSecond", overlay.framesPerSecond);
        overlay.autoStart = element.bool("autoStart", overlay.autoStart);
        overlay.autoStartDelay = element.integer("autoStartDelay", overlay.autoStartDelay);
        overlay.loopCount = element.integer("loopCount", overlay.loopCount);
        overlay.autoPlayStopAtLast = element.bool("autoPlayStopAtLast", overlay.autoPlayStopAtLast);
        overlay.reverseImageOrder = element.bool("reverseImageOrder", overlay.reverseImageOrder);
        overlay.portraitAssets = new ArrayList<Asset>();
        overlay.landscapeAssets = new ArrayList<Asset>();

        // Frames keep document order, so the manifest's asset order is the playback order.
        for (OverlayAsset asset : element.assets) {
            (asset.isLandscape ? overlay.landscapeAssets : overlay.portraitAssets).add(createAsset(asset, overlay, root));
        }

        return overlay;
    }

    /**
     * The first six assets of each orientation fill the six faces in order.
     */
    private PanoramaOverlay createPanoramaOverlay(OverlayElement element, File root) {
        PanoramaOverlay overlay = new PanoramaOverlay(element.id);
        applyCommon(overlay, element);

        overlay.upLimit = element.number("upLimit", overlay.upLimit);
        overlay.downLimit = element.number("downLimit", overlay.downLimit);
        overlay.leftLimit = element.number("leftLimit", overlay.leftLimit);
        overlay.rightLimit = element.number("rightLimit", overlay.rightLimit);
        overlay.rotX = element.number("rotX", overlay.rotX);
        overlay.rotY = element.number("rotY", overlay.rotY);
        overlay.initialFieldOfView = element.number("initialFieldOfView", overlay.initialFieldOfView);
        overlay.minFieldOfView = element.number("minFieldOfView", overlay.minFieldOfView);
        overlay.maxFieldOfView = element.number("maxFieldOfView", overlay.maxFieldOfView);
        overlay.useRectilinearFieldOfView = element.bool("useRectilinearFieldOfView", overlay.useRectilinearFieldOfView);

        int portrait = 0;
        int landscape = 0;
        // Separate counters fill each orientation's array from index 0 in document order; assets
        // beyond the array's length are ignored.
        for (OverlayAsset asset : element.assets) {
            if (asset.isLandscape) {
                if (landscape < overlay.landscapeAssets.length) {
                    overlay.landscapeAssets[landscape++] = createAsset(asset, overlay, root);
                }
            } else if (portrait < overlay.portraitAssets.length) {
                overlay.portraitAssets[portrait++] = createAsset(asset, overlay, root);
            }
        }

        return overlay;
    }

    private VideoOverlay createVideoOverlay(OverlayElement element, File root) {
        VideoOverlay overlay = new VideoOverlay(element.id);
        applyCommon(overlay, element);

        // Relative video paths become files under the article directory.
        overlay.uri = resolveUri(element.string("uri"), root);
        overlay.playInContext = element.bool("playInContext", overlay.playInContext);
        overlay.showControlsByDefault = element.bool("showControlsByDefault", overlay.showControlsByDefault);
        overlay.autoStart = element.bool("autoStart", overlay.autoStart);
        overlay.autoStartDelay = element.integer("autoStartDelay", overlay.autoStartDelay);
        overlay.hideWhenFinishedPlaying = element.bool("hideWhenFinishedPlaying", overlay.hideWhenFinishedPlaying);
        overlay.allowPause = element.bool("allowPause", overlay.allowPause);

        return overlay;
    }

    private WebviewOverlay createWebviewOverlay(OverlayElement element, File root) {
        WebviewOverlay overlay = new WebviewOverlay(element.id);
        applyCommon(overlay, element);

        // Relative web content paths become files under the article directory, while URIs with a
        // scheme are loaded as written.
        overlay.uri = resolveUri(element.string("uri"), root);
        overlay.hasSoftBottom = element.bool("hasSoftBottom", overlay.hasSoftBottom);
        overlay.autoStart = element.bool("autoStart", overlay.autoStart);
        overlay.autoStartDelay = element.integer("autoStartDelay", overlay.autoStartDelay);
        overlay.useTransparentBackground = element.bool("useTransparentBackground", overlay.useTransparentBackground);
        overlay.userInteractionEnabled = element.bool("userInteractionEnabled", overlay.userInteractionEnabled);
        overlay.scaleContentToFit = element.bool("scaleContentToFit", overlay.scaleContentToFit);
        overlay.isTrustedContent = element.bool("isTrustedContent", overlay.isTrustedContent);

        return overlay;
    }

    /**
     * Children are positioned relative to the frame. Without scrollable bounds of its own the
     * frame scrolls over its own area plus all its children.
     */
    private ScrollableFrameOverlay createScrollableFrameOverlay(OverlayElement element) {
        ScrollableFrameOverlay overlay = new ScrollableFrameOverlay(element.id);
        applyCommon(overlay, element);

        overlay.showScrollIndicators = element.bool("showScrollIndicators", overlay.showScrollIndicators);
        overlay.allowVerticalScroll = element.bool("allowVerticalScroll", overlay.allowVerticalScroll);
        overlay.allowHorizontalScroll = element.bool("allowHorizontalScroll", overlay.allowHorizontalScroll);
        // Children are sorted into portrait and landscape lists by which bounds they have; their
        // coordinates stay relative to the frame.
        for (Overlay child : element.children) {
            addByBounds(child, overlay.portraitChildren, overlay.landscapeChildren);
        }

        // Explicit scrollable bounds win; otherwise they are computed from the frame and children.
        overlay.portraitScrollableBounds = element.rects.get("portraitScrollableBounds");
        if (overlay.portraitScrollableBounds == null) {
            overlay.portraitScrollableBounds = contentBounds(overlay.portraitBounds, overlay.portraitChildren, false);
        }
        overlay.landscapeScrollableBounds = element.rects.get("landscapeScrollableBounds");
        if (overlay.landscapeScrollableBounds == null) {
            overlay.landscapeScrollableBounds = contentBounds(overlay.landscapeBounds, overlay.landscapeChildren, true);
        }

        return overlay;
    }

    /**
     * With no frame bounds in this orientation the frame has no scrollable area either.
     */
    private static Rect contentBounds(Rect frame, List<Overlay> children, boolean landscape) {
        if (frame == null) {
            return null;
        }

        // Starts at the frame's own area at the origin and grows to cover each child. A 200x300
        // frame with a child at (0,250,200,600) gives (0,0,200,600).
        Rect content = new Rect(0, 0, frame.width(), frame.height());
        for (Overlay child : children) {
            content.union(landscape ? child.landscapeBounds : child.portraitBounds);
        }
        return content;
    }

    private ContainerOverlay createContainerOverlay(OverlayElement element) {
        ContainerOverlay overlay = new ContainerOverlay(element.id);
        applyCommon(overlay, element);

        overlay.showScrollIndicators = element.bool("showScrollIndicators", overlay.showScrollIndicators);
        overlay.hiddenUntilTriggered = element.bool("hiddenUntilTriggered", overlay.hiddenUntilTriggered);
        overlay.circularViewEnabled = element.bool("circularViewEnabled", overlay.circularViewEnabled);
        overlay.stateTransitionDuration = element.integer("stateTransitionDuration", overlay.stateTransitionDuration);
        // Kept as a state name here; convertContainer looks it up once the states exist.
        overlay.defaultState = element.string("defaultState");
        // The same split by bounds is used as for scrollable frames, so child lists match in both
        // conversions.
        for (Overlay child : element.children) {
            addByBounds(child, overlay.portraitChildren, overlay.landscapeChildren);
        }
        overlay.overlayStates.putAll(element.states);
        overlay.overlayEvents.addAll(element.events);

        return overlay;
    }

    /**
     * A container that scrolls on a swipe becomes a scrollable frame. Otherwise it becomes a
     * multi-state overlay, whose states hold the children they name; a container without states
     * gets one state, named by its id, holding all children.
     */
    private Overlay convertContainer(ContainerOverlay container) {
        boolean verticalScroll = false;
        boolean horizontalScroll = false;
        OverlayEvent stateSwipe = null;

        // Any SCROLL event turns on scrolling for its axis, and any type other than VERTICAL_SWIPE
        // counts as horizontal. Of the other events only the first is kept, to choose the swipe
        // behavior.
        for (OverlayEvent event : container.overlayEvents) {
            if (event.handler == OverlayEvent.Handler.SCROLL) {
                if (event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
                    verticalScroll = true;
                } else {
                    horizontalScroll = true;
                }
            } else if (stateSwipe == null) {
                stateSwipe = event;
            }
        }

        // A single scroll event is enough for a scrollable frame; states and other events of the
        // container are then not used.
        if (verticalScroll || horizontalScroll) {
            ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
            copyOverlay(container, frame);
            frame.bindings.addAll(container.bindings);
            frame.showScrollIndicators = container.showScrollIndicators;
            frame.allowVerticalScroll = verticalScroll;
            frame.allowHorizontalScroll = horizontalScroll;
            frame.portraitChildren.addAll(container.portraitChildren);
            frame.landscapeChildren.addAll(container.landscapeChildren);
            // Scrollable bounds here are always computed from the children, since a container has
            // no scrollable bounds of its own.
            frame.portraitScrollableBounds = contentBounds(frame.portraitBounds, frame.portraitChildren, false);
            frame.landscapeScrollableBounds = contentBounds(frame.landscapeBounds, frame.landscapeChildren, true);
            return frame;
        }

        MultiStateOverlay overlay = new MultiStateOverlay(container.id);
        copyOverlay(container, overlay);
        overlay.bindings.addAll(container.bindings);
        overlay.hiddenUntilTriggered = container.hiddenUntilTriggered;
        overlay.circularViewEnabled = container.circularViewEnabled;
        overlay.stateTransitionDuration = container.stateTransitionDuration;

        // Without a non-scroll event the swipe behavior keeps the MultiStateOverlay's own value.
        if (stateSwipe != null) {
            if (stateSwipe.type == OverlayEvent.Type.VERTICAL_SWIPE) {
                overlay.swipeBehavior = stateSwipe.reverseDirection
                        ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
            } else {
                overlay.swipeBehavior = stateSwipe.reverseDirection
                        ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
            }
        }

        // A container without states gets one state named by its id that shows every child.
        if (container.overlayStates.isEmpty()) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(container.id, overlay);
            state.portraitChildren.addAll(container.portraitChildren);
            state.landscapeChildren.addAll(container.landscapeChildren);
            overlay.states.put(state.id, state);
        } else {
            // Each state takes the children whose ids it lists, in child order; a child listed in
            // several states appears in each, and one listed in none appears in no state.
            for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
                MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), overlay);
                for (Overlay child : container.portraitChildren) {
                    if (entry.getValue().contains(child.id)) {
                        state.portraitChildren.add(child);
                    }
                }
                for (Overlay child : container.landscapeChildren) {
                    if (entry.getValue().contains(child.id)) {
                        state.landscapeChildren.add(child);
                    }
                }
                overlay.states.put(state.id, state);
            }
        }

        // A missing or unknown default state name falls back to the first state in document order;
        // at least one state always exists at this point, so next() has a value.
        overlay.defaultState = container.defaultState != null ? overlay.states.get(container.defaultState) : null;
        if (overlay.defaultState == null) {
            overlay.defaultState = overlay.states.values().iterator().next();
        }

        return overlay;
    }

    private SlideshowOverlay createSlideshowOverlay(OverlayElement element, File root) {
        SlideshowOverlay overlay = new SlideshowOverlay(element.id);
        applyCommon(overlay, element);

        // Every setting passes the slideshow's current value as fallback, so absent settings keep
        // the SlideshowOverlay defaults.
        overlay.crossFadeImages = element.bool("crossFadeImages", overlay.crossFadeImages);
        overlay.crossFadeImageDelay = element.number("crossFadeImageDelay", overlay.crossFadeImageDelay);
        overlay.defaultSelected = element.bool("defaultSelected", overlay.defaultSelected);
        overlay.autoStart = element.bool("autoStart", overlay.autoStart);
        overlay.autoStartDelay = element.number("autoStartDelay", overlay.autoStartDelay);
        overlay.loopCount = element.integer("loopCount", overlay.loopCount);
        overlay.reverseImageOrder = element.bool("reverseImageOrder", overlay.reverseImageOrder);
        overlay.tapEnabled = element.bool("tapEnabled", overlay.tapEnabled);
        overlay.swipeEnabled = element.bool("swipeEnabled", overlay.swipeEnabled);
        overlay.autoTransitionDuration = element.number("autoTransitionDuration", overlay.autoTransitionDuration);
        overlay.autoPlayStopAtLast = element.bool("autoPlayStopAtLast", overlay.autoPlayStopAtLast);
        overlay.portraitLayout = element.portraitLayout;
        overlay.landscapeLayout = element.landscapeLayout;
        overlay.portraitAssets = new LinkedHashMap<String, Asset>();
        overlay.landscapeAssets = new LinkedHashMap<String, Asset>();

        // Keyed by asset id, or by source when an asset has no id.
        for (OverlayAsset asset : element.assets) {
            // A repeated key replaces the earlier asset but keeps its first position, since a
            // LinkedHashMap keeps insertion order when an existing key is put again.
            String key = asset.id != null ? asset.id : asset.source;
            (asset.isLandscape ? overlay.landscapeAssets : overlay.portraitAssets).put(key, createAsset(asset, overlay, root));
        }

        return overlay;
    }

    /**
     * A slideshow becomes a multi-state overlay with one state per slide (an asset that no button
     * uses as its image) and an image overlay in each state, followed by one button overlay per
     * layout button. A button selects its target state and shows its selected image while the
     * slideshow's "state" property is that state.
     */
    private List<Overlay> convertSlideshow(SlideshowOverlay slideshow) {
        MultiStateOverlay overlay = new MultiStateOverlay(slideshow.id);
        copyOverlay(slideshow, overlay);
        // A slideshow wraps around from its last slide to its first.
        overlay.circularViewEnabled = true;
        // Swiping, when enabled, is always horizontal for a slideshow.
        overlay.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        // Cross-fade delay is in seconds and becomes milliseconds: 0.5 gives a 500 ms transition;
        // without cross-fade the change is immediate.
        overlay.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;

        // Portrait slides are added first, so the states follow portrait asset order; landscape
        // assets with the same key join the same state.
        addSlides(overlay, slideshow.portraitAssets, slideshow.portraitLayout, slideshow.portraitBounds, false);
        addSlides(overlay, slideshow.landscapeAssets, slideshow.landscapeLayout, slideshow.landscapeBounds, true);

        // Without defaultSelected the overlay keeps the default state it was constructed with.
        if (slideshow.defaultSelected && !overlay.states.isEmpty()) {
            overlay.defaultState = overlay.states.values().iterator().next();
        }

        if (slideshow.tapEnabled) {
            // The true argument is the one readAction passes for nextState, so a tap moves to the
            // next slide and wraps around because circular view is on.
            NextStateOverlayAction next = new NextStateOverlayAction(true);
            next.target = overlay.id;
            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            binding.action = next;
            overlay.bindings.add(binding);
        }

        // Autoplay starts when the overlay enters view. The transition duration is in seconds, so
        // 3.0 becomes a 3000 ms delay between slides.
        if (slideshow.autoStart) {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.target = overlay.id;
            play.loopCount = slideshow.loopCount;
            play.stopAtEnd = slideshow.autoPlayStopAtLast;
            play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
            play.reverseDirection = slideshow.reverseImageOrder;
            play.stateTransitionDurationInMs = overlay.stateTransitionDuration;

            BaseOverlayAction action = play;
            // A start delay of 1.5 seconds becomes a 1500 ms sleep that runs before the play
            // action in one sequence.
            if (slideshow.autoStartDelay > 0) {
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.target = overlay.id;
                sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
                action = createGroup(OverlayActionGroup.Type.SEQUENCE, sleep, play);
            }

            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            binding.action = action;
            overlay.bindings.add(binding);
        }

        // The multi-state overlay comes first, then the portrait buttons, then the landscape
        // buttons.
        List<Overlay> overlays = new ArrayList<Overlay>();
        overlays.add(overlay);
        addSlideshowButtons(overlays, slideshow, false);
        addSlideshowButtons(overlays, slideshow, true);
        return overlays;
    }

    private static void addSlides(MultiStateOverlay overlay, LinkedHashMap<String, Asset> assets, SlideshowOverlay.Layout layout,
                                  Rect bounds, boolean landscape) {
        // Without bounds in this orientation the slideshow adds no slides for it.
        if (bounds == null) {
            return;
        }

        // Assets used as a button's default or selected image are button art, not slides.
        Set<String> buttonImages = new HashSet<String>();
        if (layout != null && layout.buttons != null) {
            for (SlideshowOverlay.Button button : layout.buttons) {
                buttonImages.add(button.defaultId);
                buttonImages.add(button.selectedId);
            }
        }
        // Slides fill the layout's display bounds, or the whole slideshow area in its own
        // coordinates when none is given: bounds of 400x300 give (0,0,400,300).
        Rect display = (layout != null && layout.displayBounds != null) ? layout.displayBounds : new Rect(0, 0, bounds.width(), bounds.height());

        for (Map.Entry<String, Asset> entry : assets.entrySet()) {
            if (buttonImages.contains(entry.getKey())) {
                continue;
            }

            // States are shared between orientations by asset key, so each state holds the slide
            // of each orientation that has that key.
            MultiStateOverlay.State state = overlay.states.get(entry.getKey());
            if (state == null) {
                state = new MultiStateOverlay.State(entry.getKey(), overlay);
                overlay.states.put(state.id, state);
            }

            // Slide ids join the slideshow id and the asset key with a slash, so each is distinct
            // within the slideshow.
            ImageOverlay slide = new ImageOverlay(overlay.id + "/" + entry.getKey());
            if (landscape) {
                // Each slide gets its own copy of the display Rect so that moving one slide's
                // bounds cannot move another's.
                slide.landscapeBounds = new Rect(display);
                slide.landscapeAsset = entry.getValue();
                state.landscapeChildren.add(slide);
            } else {
                slide.portraitBounds = new Rect(display);
                slide.portraitAsset = entry.getValue();
                state.portraitChildren.add(slide);
            }
        }
    }

    /**
     * Button bounds are relative to the slideshow; the buttons sit beside it, so they are moved by
     * the slideshow's origin.
     */
    private static void addSlideshowButtons(List<Overlay> overlays, SlideshowOverlay slideshow, boolean landscape) {
        SlideshowOverlay.Layout layout = landscape ? slideshow.landscapeLayout : slideshow.portraitLayout;
        Rect bounds = landscape ? slideshow.landscapeBounds : slideshow.portraitBounds;
        Map<String, Asset> assets = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;

        // Buttons are added only when the orientation has both a layout with buttons and slideshow
        // bounds.
        if (layout == null || layout.buttons == null || bounds == null) {
            return;
        }

        for (int i = 0; i < layout.buttons.size(); i++) {
            SlideshowOverlay.Button button = layout.buttons.get(i);
            // Ids are the slideshow id, an orientation name and the button's index, so portrait
            // and landscape buttons never share an id.
            ButtonOverlay overlay = new ButtonOverlay(slideshow.id + (landscape ? "/landscapeButton" : "/portraitButton") + i);
            // Copied before moving so the layout's Rect stays as read. A slideshow at (100,200)
            // and a button at (10,20,60,70) give (110,220,160,270).
            Rect buttonBounds = new Rect(button.bounds);
            buttonBounds.offset(bounds.left, bounds.top);

            if (landscape) {
                overlay.landscapeBounds = buttonBounds;
                overlay.landscapeNormalAsset = assets.get(button.defaultId);
                // The selected image is used as the down image; the match binding below marks the
                // button selected while its state is showing.
                overlay.landscapeDownAsset = assets.get(button.selectedId);
            } else {
                overlay.portraitBounds = buttonBounds;
                overlay.portraitNormalAsset = assets.get(button.defaultId);
                overlay.portraitDownAsset = assets.get(button.selectedId);
            }

            ChangeStateOverlayAction change = new ChangeStateOverlayAction();
            change.target = slideshow.id;
            change.state = button.targetId;
            BaseOverlayAction action = change;
            // With stopEnabled a click first stops any running slideshow and then changes state,
            // in that order.
            if (button.stopEnabled) {
                StopOverlayAction stop = new StopOverlayAction();
                stop.target = slideshow.id;
                action = createGroup(OverlayActionGroup.Type.SEQUENCE, stop, change);
            }
            OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            click.action = action;
            overlay.bindings.add(click);

            // Keeps the button's selected flag true exactly while the slideshow's state equals the
            // button's target state, and false otherwise.
            MatchOverlayBinding match = new MatchOverlayBinding();
            match.target = slideshow.id;
            match.attributeToMatch = "state";
            match.valueToMatch = button.targetId;
            match.attributeToSet = "selected";
            match.valueToSetIfMatch = "true";
            match.valueToSetIfNoMatch = "false";
            overlay.bindings.add(match);

            overlays.add(overlay);
        }
    }

    private static OverlayActionGroup createGroup(OverlayActionGroup.Type type, BaseOverlayAction... actions) {
        OverlayActionGroup group = new OverlayActionGroup(type);
        // Copied into an ArrayList so the group's list can grow later, which the fixed-size list
        // from Arrays.asList cannot.
        group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(actions));
        return group;
    }

    private static void copyOverlay(Overlay from, Overlay to) {
        // The Rect objects are shared, not copied, so a later move of one overlay's bounds also
        // moves the other's.
        to.portraitBounds = from.portraitBounds;
        to.landscapeBounds = from.landscapeBounds;
        to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
    }

    /**
     * An overlay shows in each orientation it has bounds for.
     */
    private static void addByBounds(Overlay overlay, List<Overlay> portrait, List<Overlay> landscape) {
        // Overlays with both bounds go into both lists; one with neither goes into none and is
        // only logged.
        if (overlay.portraitBounds != null) {
            portrait.add(overlay);
        }
        if (overlay.landscapeBounds != null) {
            landscape.add(overlay);
        }
        if (overlay.portraitBounds == null && overlay.landscapeBounds == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Overlay %s has no bounds and is not shown", overlay.id);
        }
    }

    private SlideshowOverlay.Layout readSlideshowLayout(XmlPullParser parser) throws XmlPullParserException, IOException {
        SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
        // The button list is always set here, even when the layout has no buttons element.
        layout.buttons = new ArrayList<SlideshowOverlay.Button>();

        while (nextChild(parser)) {
            String tag = parser.getName();

            if (tag.equals("displayBounds")) {
                layout.displayBounds = readRect(parser);
            } else if (tag.equals("buttons")) {
                while (nextChild(parser)) {
                    if (parser.getName().equals("button")) {
                        SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                        // Attributes are read before readRect, which consumes the element to its
                        // end tag.
                        button.defaultId = parser.getAttributeValue(null, "defaultId");
                        button.selectedId = parser.getAttributeValue(null, "selectedId");
                        // targetId is required because it names the state the button selects; the
                        // image ids may be absent.
                        button.targetId = requireAttribute(parser, "targetId");
                        button.stopEnabled = convertToBoolean(parser.getAttributeValue(null, "stopEnabled"));
                        // The button element itself carries the x, y, width and height attributes
                        // of its bounds, relative to the slideshow.
                        button.bounds = readRect(parser);
                        layout.buttons.add(button);
                    } else {
                        skip(parser);
                    }
                }
            } else {
                skip(parser);
            }
        }

        return layout;
    }

    private void readStates(XmlPullParser parser, Map<String, Set<String>> states) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            if (parser.getName().equals("state")) {
                // Each state needs an id; its members are the ids of ref children, repeats kept
                // once in document order.
                String name = requireAttribute(parser, "id");
                Set<String> members = new LinkedHashSet<String>();
                while (nextChild(parser)) {
                    if (parser.getName().equals("ref")) {
                        members.add(requireAttribute(parser, "id"));
                    }
                    // Called after every child, ref or not, so each is consumed to its end tag
                    // before the next is sought.
                    skip(parser);
                }
                // A repeated state id replaces the earlier member set but keeps the state's first
                // position in the map.
                states.put(name, members);
            } else {
                skip(parser);
            }
        }
    }

    private void readEvents(XmlPullParser parser, List<OverlayEvent> events) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            if (parser.getName().equals("event")) {
                OverlayEvent event = new OverlayEvent();
                event.type = OverlayEvent.Type.fromString(parser.getAttributeValue(null, "type"));
                event.handler = OverlayEvent.Handler.fromString(parser.getAttributeValue(null, "handler"));
                // Attributes are read before the skip below, which moves the parser off the start
                // tag.
                event.reverseDirection = convertToBoolean(parser.getAttributeValue(null, "reverseDirection"));
                events.add(event);
            }
            skip(parser);
        }
    }

    // -------------------------------------------------------------------------
    // Bindings and actions
    // -------------------------------------------------------------------------

    private void readBindings(XmlPullParser parser, List<IOverlayBinding> bindings) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            String tag = parser.getName();

            if (tag.equals("match")) {
                MatchOverlayBinding binding = new MatchOverlayBinding();
                // target is optional; attributeToMatch and attributeToSet are required and end the
                // read when missing.
                binding.target = parser.getAttributeValue(null, "target");
                binding.attributeToMatch = requireAttribute(parser, "attributeToMatch");
                binding.valueToMatch = parser.getAttributeValue(null, "valueToMatch");
                binding.attributeToSet = requireAttribute(parser, "attributeToSet");
                binding.valueToSetIfMatch = parser.getAttributeValue(null, "valueToSetIfMatch");
                binding.valueToSetIfNoMatch = parser.getAttributeValue(null, "valueToSetIfNoMatch");
                // All attributes are read first, then the element is consumed so the loop stays
                // aligned.
                skip(parser);
                bindings.add(binding);
            } else if (tag.equals("onEvent")) {
                OnEventOverlayBinding binding = new OnEventOverlayBinding(
                        OnEventOverlayBinding.Type.fromString(parser.getAttributeValue(null, "type")));
                binding.target = parser.getAttributeValue(null, "target");
                // Several actions run one after the other.
                List<BaseOverlayAction> actions = readActions(parser);
                // With no actions the binding is still added, with its action left as the
                // constructor set it; several actions become one sequence group.
                if (actions.size() == 1) {
                    binding.action = actions.get(0);
                } else if (actions.size() > 1) {
                    OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                    group.actions = actions;
                    binding.action = group;
                }
                bindings.add(binding);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Reads the action and group children of the current element.
     */
    private List<BaseOverlayAction> readActions(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();

        while (nextChild(parser)) {
            String tag = parser.getName();

            if (tag.equals("action")) {
                actions.add(readAction(parser));
            } else if (tag.equals("group")) {
                // Groups nest: readActions recurses into the group's children, so sequences can
                // hold groups.
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(parser.getAttributeValue(null, "type")));
                // loopCount falls back to the group's current value when absent or not a number.
                group.loopCount = convertToInt(parser.getAttributeValue(null, "loopCount"), group.loopCount);
                group.actions = readActions(parser);
                actions.add(group);
            } else {
                skip(parser);
            }
        }

        return actions;
    }

    private OverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Required, because the type decides which action class is built.
        String type = requireAttribute(parser, "type");
        OverlayAction action;

        if (type.equals("changeState")) {
            ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
            changeState.state = requireAttribute(parser, "state");
            action = changeState;
        } else if (type.equals("nextState") || type.equals("previousState")) {
            // One class serves both directions: true for nextState and false for previousState.
            NextStateOverlayAction nextState = new NextStateOverlayAction(type.equals("nextState"));
            nextState.stopAtEnd = convertToBoolean(parser.getAttributeValue(null, "stopAtEnd"), nextState.stopAtEnd);
            action = nextState;
        } else if (type.equals("openLink")) {
            // The link uri is required; the two flags come from the one-argument conversion.
            action = new OpenLinkAction(Uri.parse(requireAttribute(parser, "uri")),
                    convertToBoolean(parser.getAttributeValue(null, "requestConfirmation")),
                    convertToBoolean(parser.getAttributeValue(null, "openInApp")));
        } else if (type.equals("start")) {
            StartOverlayAction start = new StartOverlayAction();
            start.stopAtEnd = convertToBoolean(parser.getAttributeValue(null, "stopAtEnd"), start.stopAtEnd);
            action = start;
        } else if (type.equals("pause")) {
            action = new PauseOverlayAction();
        } else if (type.equals("stop")) {
            action = new StopOverlayAction();
        } else if (type.equals("reset")) {
            action = new ResetOverlayAction();
        } else if (type.equals("sleep")) {
            SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.timeInMs = convertToInt(parser.getAttributeValue(null, "timeInMs"), sleep.timeInMs);
            action = sleep;
        } else if (type.equals("playSlideshow")) {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.stopAtEnd = convertToBoolean(parser.getAttributeValue(null, "stopAtEnd"), play.stopAtEnd);
            play.delayInMs = convertToInt(parser.getAttributeValue(null, "delayInMs"), play.delayInMs);
            play.reverseDirection = convertToBoolean(parser.getAttributeValue(null, "reverseDirection"), play.reverseDirection);
            play.toggle = convertToBoolean(parser.getAttributeValue(null, "toggle"), play.toggle);
            play.stateTransitionDurationInMs = convertToInt(parser.getAttributeValue(null, "stateTransitionDurationInMs"),
                    play.stateTransitionDurationInMs);
            action = play;
        } else if (type.equals("setProperty")) {
            SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
            setProperty.propertyName = requireAttribute(parser, "propertyName");
            setProperty.propertyValue = parser.getAttributeValue(null, "propertyValue");
            action = setProperty;
        } else {
            // An unknown action type fails the whole manifest rather than being dropped.
            throw new XmlPullParserException("Unknown overlay action type " + type, parser, null);
        }

        // Target and loop count apply to every action type, so they are read once here after the
        // type-specific attributes.
        action.target = parser.getAttributeValue(null, "target");
        action.loopCount = convertToInt(parser.getAttributeValue(null, "loopCount"), action.loopCount);
        // Consumes the action element to its end tag after all its attributes are read.
        skip(parser);

        return action;
    }

    // -------------------------------------------------------------------------
    // XML helpers
    // -------------------------------------------------------------------------

    /**
     * Moves to the next child start tag of the current element. Returns false on the element's
     * end tag. Text between children is passed over.
     */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int type;
        // Returns false at the first END_TAG, which is the current element's own end tag only if
        // every earlier child was consumed to its end tag by skip, readText or a nested loop. For
        // <a>text<b/></a> at <a>, the first call passes the text and stops on <b>; after skip, the
        // next call meets </a> and returns false.
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                return true;
            }
            // A document that ends inside an element is reported as an error instead of looping or
            // being taken as an empty element.
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return false;
    }

    /**
     * Passes over the current element and everything in it, stopping on its end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Recurses into each child so that nested end tags are consumed by their own calls,
        // leaving the parser on this element's end tag.
        while (nextChild(parser)) {
            skip(parser);
        }
    }

    /**
     * The trimmed text of an element that holds only text; an empty element gives "".
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getName();
        String text = readXmlText(parser);
        // Checks that reading stopped on this element's own end tag; an element with child
        // elements fails here.
        parser.require(XmlPullParser.END_TAG, null, name);
        return text != null ? text.trim() : "";
    }

    private static void readTextList(XmlPullParser parser, String itemName, List<String> items) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            // Items with the given name are appended as trimmed text; other children are passed
            // over whole.
            if (parser.getName().equals(itemName)) {
                items.add(readText(parser));
            } else {
                skip(parser);
            }
        }
    }

    private static String requireAttribute(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        // The message names the element and the attribute, e.g. "<overlay> needs a type
        // attribute".
        if (value == null) {
            throw new XmlPullParserException("<" + parser.getName() + "> needs a " + name + " attribute", parser, null);
        }
        return value;
    }

    private static Version readVersion(XmlPullParser parser, String name, Version defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // An absent attribute gives the fallback, which for formatVersion is null.
        return value != null ? Version.fromString(value) : defaultValue;
    }

    /**
     * The size given by width and height attributes, or null when there is none.
     */
    private static Dimension readSize(XmlPullParser parser) {
        String width = parser.getAttributeValue(null, "width");
        String height = parser.getAttributeValue(null, "height");
        // Only both absent gives null; a single missing side makes readCoordinate throw.
        if (width == null && height == null) {
            return null;
        }
        return new Dimension(readCoordinate(width), readCoordinate(height));
    }

    /**
     * Reads x, y, width and height attributes and passes over the element.
     */
    private static Rect readRect(XmlPullParser parser) throws XmlPullParserException, IOException {
        int x = readCoordinate(parser.getAttributeValue(null, "x"));
        int y = readCoordinate(parser.getAttributeValue(null, "y"));
        int width = readCoordinate(parser.getAttributeValue(null, "width"));
        int height = readCoordinate(parser.getAttributeValue(null, "height"));
        skip(parser);
        // Width and height are added to the origin: x 10, y 20, width 100, height 50 give
        // (10,20,110,70).
        return new Rect(x, y, x + width, y + height);
    }

    private static int readCoordinate(String value) {
        if (value == null) {
            // Missing values are errors, not zero, so incomplete sizes and rectangles fail the
            // read.
            throw new IllegalArgumentException("Missing coordinate");
        }
        // Fractional coordinates round to the nearest integer: "10.6" gives 11 and "2.5" gives 3.
        return Math.round(Float.parseFloat(value));
    }
}
