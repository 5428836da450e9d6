/*
 * Turns a Tile into displayable IContent by checking the runtime type of the tile's content.
 * Raster and PDF content become a CrossfadeView that layers an optional raster thumbnail
 * background under foreground views, each backed by a renderer from the injected RendererFactory.
 * HTML content becomes an HtmlAssetView built from the article's anchor and trust flag. Every view
 * receives the shared SignalFactory. Dependencies arrive through field injection after
 * construction, so the factory methods are only usable once injection has finished.
 */
package com.apple.fashion.content;

import android.content.Context;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.HtmlAsset;
import com.apple.fashion.foliomodel.PdfAsset;
import com.apple.fashion.foliomodel.RasterAsset;
import com.apple.fashion.foliomodel.Tile;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.model.Article;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The singleton scope means every caller shares one factory, and with it the same injected
 * RendererFactory and SignalFactory.
 */
@Singleton
public class ContentFactory
{

	// -------------------------------------------------------------------------
	// Properties
	// -------------------------------------------------------------------------

	@Inject
	RendererFactory _rendererFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	BitmapFactory _bitmapFactory;

	@Inject
	PdfManager _pdfManager;

	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	ActivityLifecycleService _activityLifecycleService;

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	@Inject
	public ContentFactory()
	{
	}

	// -------------------------------------------------------------------------
	// Public methods
	// -------------------------------------------------------------------------

	public IContent contentForTile(Article article, Tile tile, Context context)
	{
		// view stays null, and null is returned, when the tile is null or when its content matches
		// none of the three asset types; a null content also fails every instanceof check.
		IContent view = null;
		if (tile != null)
		{
			RasterAsset thumbnail = null;
			// A thumbnail is used only when browseThumbnail is a RasterAsset; any other type, or
			// null, leaves thumbnail null and the crossfade gets no background layer.
			if (tile.browseThumbnail instanceof RasterAsset)
				thumbnail = (RasterAsset) tile.browseThumbnail;

			if (tile.content instanceof RasterAsset)
				view = contentForRasterAsset(article, (RasterAsset) tile.content, thumbnail, context);
			else if (tile.content instanceof PdfAsset)
				view = contentForPdfAsset(article, (PdfAsset) tile.content, thumbnail, context);
			else if (tile.content instanceof HtmlAsset)
				view = contentForHtmlAsset(article, (HtmlAsset) tile.content, thumbnail, context);
		}
		return view;
	}

	// -------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------

	/**
	 * Represents thumb -> image fade.
	 */
	private CrossfadeView contentForRasterAsset(Article article, RasterAsset rasterAsset, RasterAsset thumbAsset, Context context)
	{
		// Example: a raster tile without a raster thumbnail yields a CrossfadeView whose
		// background is null and whose foreground is the full image.
		AssetView background = null;

		if (thumbAsset != null)
			background = new AssetView(context, thumbAsset, _rendererFactory.rendererForAsset(article, thumbAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);

		AssetView foreground = new AssetView(context, rasterAsset, _rendererFactory.rendererForAsset(article, rasterAsset), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

		// The raster case passes null for the third layer, so only background and foreground take
		// part in the crossfade.
		return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, background, foreground, null, _signalFactory, -1);
	}

	/**
	 * Represents thumb -> pdf view -> viewport view transition.
	 */
	private CrossfadeView contentForPdfAsset(Article article, PdfAsset pdfAsset, RasterAsset thumbAsset, Context context)
	{
		// thumbAsset may be null: with no thumbnail the crossfade has no background layer.
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdfAsset.uri.toString(), thumbAsset != null ? thumbAsset.uri.toString() : null);

		AssetView background = null;
		if (thumbAsset != null)
			background = new AssetView(context, thumbAsset, _rendererFactory.rendererForAsset(article, thumbAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
		// The same pdfAsset is rendered twice; the two renderers differ only in the last boolean
		// argument, false here and true for the viewport layer below.
		AssetView foreground = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
		// The viewport view loads under the TILE_VIEWPORT content type rather than
		// TILE_FOREGROUND, so its load priority is separate from the foreground page.
		AssetView viewport = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);

		return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, background, foreground, viewport, _signalFactory, -1);
	}

	private IContent contentForHtmlAsset(Article article, HtmlAsset htmlAsset, RasterAsset thumbAsset, Context context)
	{
		DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
		// The HTML path requests no renderer and builds no crossfade; the article supplies the
		// named anchor through getAndResetNamedAnchor and the trusted-content flag, and the
		// lifecycle service is passed through to the view.
		return new HtmlAssetView(context, htmlAsset, LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory,
				_activityLifecycleService);
	}
};
