package com.apple.fashion.folioview.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Article;

import javax.inject.Inject;

/**
 * Placeholder for an article whose manifest is not loaded yet: the article's thumbnail, title
 * and description. The thumbnail is decoded only while the article is the focused one or next to
 * it, and given back once it is further away.
 */
public class ArticleInfoView extends LinearLayout {

    /**
     * Articles further than this from the focused one show no thumbnail.
     */
    private static final int MAX_THUMBNAIL_DISTANCE = 1;

    @Inject BitmapFactory _bitmapFactory;

    private Article _article = null;
    /**
     * Unknown until the controller sets it, so no thumbnail is decoded before then.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private RefCountedBitmap _thumbnail = null;

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    public void setArticle(Article article) {
        _article = article;

        setText(R.id.article_info_title, article.getTitle());
        setText(R.id.article_info_description, article.getDescription());

        releaseThumbnail();
        updateThumbnail();
    }

    public void setDistanceFromFocusArticle(int distanceFromFocusArticle) {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        updateThumbnail();
    }

    /**
     * Gives back the thumbnail and clears the view once it is no longer shown.
     */
    public void removeContent() {
        releaseThumbnail();
        _article = null;

        setText(R.id.article_info_title, null);
        setText(R.id.article_info_description, null);
    }

    private void setText(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
        textView.setContentDescription(text);
    }

    private void updateThumbnail() {
        if (_article == null || Math.abs(_distanceFromFocusArticle) > MAX_THUMBNAIL_DISTANCE) {
            releaseThumbnail();
        } else if (_thumbnail == null) {
            Uri thumbnailUri = _article.getTocThumbnail();
            if (thumbnailUri != null) {
                // Null when decoding fails; the image then stays empty.
                _thumbnail = _bitmapFactory.decodeFile(thumbnailUri.getPath());
                if (_thumbnail != null) {
                    ((ImageView) findViewById(R.id.article_info_thumbnail)).setImageBitmap(_thumbnail.getBitmap());
                }
            }
        }
    }

    private void releaseThumbnail() {
        if (_thumbnail != null) {
            // The image view lets go of the pixels before they go back to the pool.
            ((ImageView) findViewById(R.id.article_info_thumbnail)).setImageBitmap(null);
            _thumbnail.release();
            _thumbnail = null;
        }
    }
}
