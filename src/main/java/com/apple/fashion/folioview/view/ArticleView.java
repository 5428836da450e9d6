package com.apple.fashion.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one article inside the folio's scroll view. It holds the article's info placeholder
 * until the manifest is loaded and then the article's content view; either one fills the
 * article's bounds.
 */
public class ArticleView extends FrameLayout {

    public ArticleView(Context context) {
        super(context);
    }
}
