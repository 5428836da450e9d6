/*
 * Feeds a ListView with the articles of a signaling list, showing only those not hidden from the
 * table of contents and reversing them for right-bound folios. The constructor injects
 * ThreadUtils, subscribes to the list's add, remove and reorder signals, and builds the first
 * filtered snapshot. Each list change, and each article change to a title, kicker, ToC thumbnail
 * or hide flag, posts one shared runnable to the UI thread; that runnable rebuilds the snapshot
 * and notifies the list. Rebuilding also subscribes to every article and records it in
 * _subscribedArticles, and onDestroy is the call that releases both kinds of subscription.
 */
package com.apple.fashion.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.collection.SignalingList;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter {

  /**
   * Only changes to these property names trigger a rebuild; changes to any other article property
   * are ignored.
   */
  private static final String[] DATA_SET_CHANGE_PROPERTIES = new String[] {
    "title", "kicker", "tocThumbnail", "hideFromToc",
  };

  @Inject ThreadUtils _threadUtils;

  private final SignalingList<Article> _articles;
  /**
   * Snapshot read by getCount, getItem and getView; the constructor and _updateArticlesRunnable
   * rebuild it.
   */
  private final List<Article> _filteredArticles = new ArrayList<Article>();
  /**
   * Holds every article from the last rebuild, hidden ones included, because the change handler is
   * attached to all of them so that clearing hideFromToc can bring an article back.
   */
  private final List<Article> _subscribedArticles = new ArrayList<Article>();
  private final LayoutInflater _layoutInflater;
  private final boolean _isRightBinding;

  /**
   * The same instance is posted for every change, and it reads the list when it runs, not when the
   * signal fired.
   */
  private final Runnable _updateArticlesRunnable = new Runnable() {
    @Override
    public void run() {
      updateFilteredArticles();
      notifyDataSetChanged();
    }
  };

  private final Signal.Handler<List<Article>> _articleListChangeHandler
      = new Signal.Handler<List<Article>>() {
    @Override
    public void onDispatch(List<Article> arg) {
      _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
    }
  };

  private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler
      = new Signal.Handler<List<PropertyChange<Article>>>() {

    @Override
    public void onDispatch(List<PropertyChange<Article>> changes) {
      for (PropertyChange<Article> change : changes) {
        String propName = change.getPropertyName();

        // A batch with several matching changes still posts only once, because the return leaves
        // on the first match.
        for (String changeProp : DATA_SET_CHANGE_PROPERTIES) {
          if (changeProp.equals(propName)) {
            _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
            return;
          }
        }
      }
    }
  };

  public TocListAdapter(Context context, SignalingList<Article> articles,
      boolean isRightBinding) {
    if (context == null) {
      throw new IllegalArgumentException("Expected a non-null context.");
    }
    if (articles == null) {
      throw new IllegalArgumentException("Expected a non-null list "
          + "of articles.");
    }

    // Injection has to come before the subscriptions below, since both handlers use _threadUtils.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _articles = articles;
    _layoutInflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);

    _isRightBinding = isRightBinding;

    _articles.getAddSignal().add(_articleListChangeHandler);
    _articles.getRemoveSignal().add(_articleListChangeHandler);
    _articles.getReorderSignal().add(_articleListChangeHandler);

    // Builds the first snapshot synchronously so getCount is already correct before the first
    // layout pass.
    updateFilteredArticles();
  }

  /**
   * Detaches from the list's signals and from every article that it subscribed to.
   */
  public void onDestroy() {
    _articles.getAddSignal().remove(_articleListChangeHandler);
    _articles.getRemoveSignal().remove(_articleListChangeHandler);
    _articles.getReorderSignal().remove(_articleListChangeHandler);

    unsubscribeArticles();
  }

  /**
   * Detaches from every article that updateFilteredArticles subscribed to, including those since
   * removed from the list.
   */
  private void unsubscribeArticles() {
    for (Article article : _subscribedArticles) {
      article.getChangedSignal().remove(_articleChangeHandler);
    }
    _subscribedArticles.clear();
  }

  @Override
  public int getCount() {
    return _filteredArticles.size();
  }

  @Override
  public Object getItem(int position) {
    // Accepts only 0 to size-1, so with an empty snapshot every position throws.
    if (position < 0 || position > _filteredArticles.size() - 1) {
      throw new IllegalArgumentException("Requested item that "
          + "doesn't exist!");
    }

    return _filteredArticles.get(position);
  }

  @Override
  public long getItemId(int position) {
    if (position < 0 || position > _filteredArticles.size() - 1) {
      throw new IllegalArgumentException("Requested id for item "
          + "that doesn't exist!");
    }

    // The id is the position, so ids shift whenever the snapshot is rebuilt or reversed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TocListItemView view = null;

    if (convertView != null) {
      // A recycled view is cast straight to TocListItemView, so every row must come from the
      // toc_item_view layout.
      view = (TocListItemView) convertView;
    } else {
      view = (TocListItemView) _layoutInflater.inflate(R.layout.toc_item_view,
          parent, false);
    }

    Article article = _filteredArticles.get(position);
    // setArticle moves the row's own change subscription from the article it showed before to this
    // one.
    view.setArticle(article);

    return view;
  }

  private void updateFilteredArticles() {
    _filteredArticles.clear();
    // Unsubscribing first keeps each article attached only once, and it drops articles that have
    // left the list.
    unsubscribeArticles();
    Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);

    for (Article article : articles) {
      article.getChangedSignal().add(_articleChangeHandler);
      _subscribedArticles.add(article);
      if (!article.hideFromToc()) {
        _filteredArticles.add(article);
      }
    }

    // Right-bound folios list their articles in reverse order
    if (_isRightBinding) {
      // Example: articles A, B (hidden), C filter to [A, C], and a right-bound folio shows [C, A].
      Collections.reverse(_filteredArticles);
    }
  }

}
