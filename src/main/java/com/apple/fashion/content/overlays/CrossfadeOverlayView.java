/*
 * Lets a crossfade between background, foreground and viewport content act as an overlay view,
 * keeping the article and overlay model it was built from.
 */
package com.apple.fashion.content.overlays;

import android.content.Context;

import com.apple.fashion.content.CrossfadeView;
import com.apple.fashion.content.IContent;
import com.apple.fashion.content.LoadPriority;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.model.Article;
import com.apple.fashion.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {
	private final Article _article;
	private final Overlay _overlay;

	/**
	 * Display arguments go to the crossfade superclass; the article and overlay are held only for
	 * getData and getArticle.
	 */
	public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, IContent background, IContent foreground, IContent viewport, SignalFactory signalFactory, Article article, Overlay overlay, int crossfadeDuration) {
		super(context, contentType, background, foreground, viewport, signalFactory, crossfadeDuration);

		_article = article;
		_overlay = overlay;
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

}
