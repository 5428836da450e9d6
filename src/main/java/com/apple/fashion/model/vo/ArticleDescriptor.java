/*
 * Plain serializable value object that carries one article's metadata as public fields: server
 * identity, sizes and checksum, per-orientation page counts, tiles and layout, display text, media
 * flags, thumbnails, tags and a local root directory. Every field starts as null, so a reader can
 * tell a value that was never set from false or zero.
 */
package com.apple.fashion.model.vo;

import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.TargetDimension;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * There are no methods and no validation, so whoever fills an instance decides which fields are
 * set. Readers must null-check each boxed field before using it, because auto-unboxing a null
 * Boolean, Integer or Long throws NullPointerException.
 */
public class ArticleDescriptor implements Serializable {

	public String id = null;
	public String serverId = null;
	public Integer serverVersion = null;
	public Long downloadSize = null;
	public Long uncompressedSize = null;
	public String md5 = null;

	/**
	 * Unlike its neighbours this field has no explicit initializer, but as an object field it
	 * still starts as null.
	 */
	public Integer index;

	public String section = null;
	public DownloadPriority downloadPriority = null;
	public Integer portraitPages = null;
	public Integer landscapePages = null;
	public List<Tile> portraitTiles = null;
	public List<Tile> landscapeTiles = null;
	public LayoutType portraitLayoutPolicy = null;
	public SupportedOrientations orientations = null;
	public Boolean isPortraitSmoothscrolling = null;
	public LayoutType landscapeLayoutPolicy = null;
	public Boolean isLandscapeSmoothscrolling = null;

	public String title = null;
	public String description = null;
	public String author = null;
	public String kicker = null;

	public Boolean hasPhoto = null;
	public Boolean hasVideo = null;
	public Boolean hasAudio = null;
	public Boolean hasSlideshow = null;
	public Boolean isAdvertisement = null;
	public Boolean hideFromToc = null;

	public TargetDimension targetDimensions = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;

	public String portraitThumbnail = null;
	public String landscapeThumbnail = null;
	public String tocThumbnail = null;

	//Last updated
	public Date lastUpdated = null;

	public Boolean alwaysDisplayOverlays = null;
	public Boolean enableZooming = null;

	public ArrayList<String> tags = null;
	public ArrayList<String> intents = null;
	
	/**
	 * Catch-all map of extra string key/value pairs. It stays null until a map is assigned, so a
	 * caller must create it before putting entries.
	 */
	public HashMap<String, String> otherMetadata = null;
	
	public File root = null;
	
	public Boolean isTrustedContent = null;
}
