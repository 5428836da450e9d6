/*
 * Describes one content stack for the folio parser: its TOC URI, ids, display settings, article
 * metadata, flags, and per-orientation asset and overlay lists. The constructor gives strings, tag
 * and intent lists and the metadata map non-null defaults. toc, contentId, subFolio, lastUpdated,
 * and the asset and overlay lists stay null until a caller sets them.
 */
package com.apple.fashion.foliomodel.parser;

import android.net.Uri;

import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ContentStack extends FolioDescriptor {
    private static final long serialVersionUID = 1L;

    public Uri toc;
    public String contentId;
    public String subFolio;

    public SupportedOrientations smoothScrolling;
    public LayoutType layout;
    public boolean alwaysDisplayOverlays;
    public boolean enableZooming;

    public String title;
    public String description;
    public String author;
    public String kicker;
    public Date lastUpdated;

    public ArrayList<String> tags;
    public ArrayList<String> intents;

    public boolean hasPhoto;
    public boolean hasVideo;
    public boolean hasAudio;

    public boolean hasSlideshow;
    public boolean isAdvertisement;
    public boolean hideFromToc;
    public HashMap<String, String> otherMetadata;
    public String section;

    public List<ContentStackAsset> portraitAssets;
    public List<ContentStackAsset> landscapeAssets;

    public List<Overlay> portraitOverlays;
    public List<Overlay> landscapeOverlays;
    
    public boolean isTrustedContent;

    /**
     * Package-private, so only code in the parser package can create one. The defaults are
     * vertical layout, no smooth scrolling, overlays always shown, and zooming off. Every boolean
     * flag starts false.
     */
    ContentStack() {
        smoothScrolling = SupportedOrientations.NONE;
        layout = LayoutType.VERTICAL;
        alwaysDisplayOverlays = true;
        enableZooming = false;
        title = "";
        description = "";
        author = "";
        kicker = "";
        tags = new ArrayList<String>();
        intents = new ArrayList<String>();
        hasPhoto = false;
        hasVideo = false;
        hasAudio = false;
        hasSlideshow = false;
        isAdvertisement = false;
        hideFromToc = false;
        otherMetadata = new HashMap<String, String>();
        section = "";
        isTrustedContent = false;
    }
}
