/*
 * Row view for one table-of-contents article, showing its thumbnail, kicker and title and painting
 * a highlight while checked. setArticle moves the view's change subscription to the new article
 * and refreshes at once. Later changes to the article post an UpdateRunnable to the view, which
 * re-reads every field. Checked state comes from the hosting ListView through Checkable and only
 * changes the background color.
 */
package com.apple.fashion.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.RefCountedBitmap;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable {

  /**
   * Resolved once, when the class loads, from the application's resources, so the application must
   * exist before the first row is created.
   */
  private static final int CHECKED_ITEM_COLOR =
      MainApplication.getApplication().getResources().getColor(
      R.color.toc_item_list_item_checked_background);

  @Inject BitmapFactory _bitmapFactory;

  private Article _article = null;
  private boolean _isChecked = false;

  private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler =
      new Signal.Handler<List<PropertyChange<Article>>>() {
    @Override
    public void onDispatch(List<PropertyChange<Article>> arg) {
      // Posting moves the refresh onto the view's thread whatever thread dispatched the signal;
      // any property change triggers it, not only the displayed ones.
      TocListItemView.this.post(new UpdateRunnable(TocListItemView.this));
    }
  };

  public TocListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);

    MainApplication app = (MainApplication) context.getApplicationContext();
    // Must run before setArticle, which decodes thumbnails through _bitmapFactory.
    app.getApplicationGraph().inject(this);
  }

  public void setArticle(Article article) {
    if (article == null) {
      throw new IllegalArgumentException("Expected non-null article!");
    }

    if (_article != null) {
      // Without this, a recycled row would stay subscribed to every article it ever showed.
      _article.getChangedSignal().remove(_propertyChangedHandler);
    }

    _article = article;
    _article.getChangedSignal().add(_propertyChangedHandler);

    // Update the UI to match the new Article
    syncWithArticle();
  }

  public Article getArticle() {
    return _article;
  }

  private void syncWithArticle() {
    Bitmap tocThumbBmp = null;
    String kicker = "";
    String title = "";

    if (_article != null) {
      Uri tocThumbUri = _article.getTocThumbnail();

      if (tocThumbUri != null) {
        RefCountedBitmap bitmap = _bitmapFactory.decodeFile(
            tocThumbUri.getPath());

        // When decodeFile returns null the bitmap stays null, so setImageBitmap clears the image
        // instead of keeping the previous article's thumbnail.
        if (bitmap != null) {
          tocThumbBmp = bitmap.getBitmap();
        }
      }

      kicker = _article.getKicker();
      title = _article.getTitle();
    }

    // Child views are looked up by id on every sync, so the inflated layout must contain all three
    // ids.
    ImageView thumbImage = (ImageView) findViewById(R.id.toc_item_thumb);
    thumbImage.setImageBitmap(tocThumbBmp);

    TextView kickerView = (TextView) findViewById(R.id.toc_item_kicker);
    kickerView.setText(kicker);
    // The content descriptions mirror the visible text so accessibility services read the same
    // kicker and title.
    kickerView.setContentDescription(kicker);

    TextView titleView = (TextView) findViewById(R.id.toc_item_title);
    titleView.setText(title);
    titleView.setContentDescription(title);
  }

  @Override
  public void setChecked(boolean checked) {
    setBackgroundColor(checked? CHECKED_ITEM_COLOR : Color.TRANSPARENT);
    _isChecked = checked;
  }

  @Override
  public boolean isChecked() {
    return _isChecked;
  }

  @Override
  public void toggle() {
    setChecked(!_isChecked);
  }

  /**
   * Static and holding only a weak reference, so a pending update does not keep a discarded row
   * alive; if the view has been collected, run does nothing.
   */
  static class UpdateRunnable implements Runnable {

    final WeakReference<TocListItemView> _view;

    public UpdateRunnable(TocListItemView view) {
      _view = new WeakReference<TocListItemView>(view);
    }

    @Override
    public void run() {
      TocListItemView view = _view.get();

      if (view != null) {
        view.syncWithArticle();
      }
    }

  }

}
