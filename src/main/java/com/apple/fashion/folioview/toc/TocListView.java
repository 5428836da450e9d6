/*
 * List of a folio's table-of-contents entries that highlights the article the reader is on and
 * navigates to an article when a row is tapped. The constructor injects its dependencies, takes
 * the current folio from the view model, wraps its articles in a TocListAdapter and checks the row
 * for the folio's focus index. Tapping a row asks the navigation controller to move to that
 * article and closes the drawer if one was given to setDrawerLayout. That drawer's listener
 * re-syncs the highlight when the drawer opens or starts being dragged while hidden. onDestroy
 * forwards to the adapter so it drops its signal subscriptions.
 */
package com.apple.fashion.folioview.toc;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.folioview.view.FolioDrawerLayout;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;

import javax.inject.Inject;

/** View for navigating a folio's contents (article by article). */
public class TocListView extends ListView {

  @Inject NavigationController _navController;
  @Inject FolioViewModel _viewModel;
  @Inject FolioViewUtils _folioViewUtils;

  private final TocListAdapter _adapter;

  private Folio _folio = null;
  private FolioDrawerLayout _drawerLayout = null;

  public TocListView(Context context, AttributeSet attrs) {
    super(context, attrs);

    MainApplication.getApplication().getApplicationGraph().inject(this);

    // The folio must already be set on the view model when this view is inflated, otherwise
    // construction fails below.
    _folio = _viewModel.getCurrentFolio();

    if (_folio == null) {
      throw new IllegalStateException("Folio must be set before creating "
          + "the ToC");
    }

    _adapter = new TocListAdapter(context, _folio.getArticles(),
        _folio.isRightBinding());
    setAdapter(_adapter);

    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {

        // Takes the article from the row view rather than the position, so the reversed order of
        // right-bound folios needs no mapping.
        Article article = ((TocListItemView) view).getArticle();

        _navController.setFolioPosition(article,
            NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);

        if (_drawerLayout != null) {
          _drawerLayout.closeDrawers();
        }
      }
    });

    setContentDescription(getResources().getString(
        R.string.folio_view_toc_list));
    // Single choice mode makes setItemChecked uncheck the previous row, and each row shows the
    // change through TocListItemView.setChecked.
    setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
  }

  public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
    _drawerLayout = drawerLayout;
    _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
      @Override
      public void onDrawerOpening(int edge) {
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
      }

      @Override
      public void onDrawerStateChanged(int newState) {
        switch (newState) {
          // The drawer is being dragged by the user
          case FolioDrawerLayout.STATE_DRAGGING:
            // Skips the sync when the left drawer is already visible, so a drag that starts from
            // an open drawer keeps the current highlight.
            if (!_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
              updateSelectedArticle(_folio.getScrollPosition()
                  .getFocusIndex());
            }
        }
      }
    });
  }

  private void updateSelectedArticle(int focusIndex) {

    // Uses the full article list, ads and hidden articles included, because the focus index counts
    // all of them.
    Article[] articleList = new Article[_folio.getArticles().size()];
    _folio.getArticles().toArray(articleList);

    // Clamps to 0 to length-1; for example, a focus of 12 with 10 articles becomes 9, and -1
    // becomes 0.
    int focusedArticleIndex =
        Math.max(0, Math.min(articleList.length - 1, focusIndex));

    int adapterItemCount = _adapter.getCount();
    Article article = articleList[focusedArticleIndex];

    // Step back to the nearest article that is listed in the ToC
    while (article.isAdvertisement() || article.hideFromToc()) {
      if (focusedArticleIndex > 0) {
        focusedArticleIndex--;
      } else {
        break;
      }
      article = articleList[focusedArticleIndex];
    }

    String articleId = article.getId();
    int i = 0;
    // Matches by id because adapter positions differ from folio indexes once hidden articles are
    // filtered out and right-bound lists are reversed.
    for (i = 0; i < adapterItemCount; i++) {
      Article a = (Article) _adapter.getItem(i);
      if (TextUtils.equals(a.getId(), articleId)) {
        break;
      }
    }
    // When no row matches, for example because only unlisted articles precede the focus, the first
    // row is checked instead.
    if (i == adapterItemCount)
      i = 0;
    setItemChecked(i, true);
    setSelection(i);
  }

  public void onDestroy() {
    _adapter.onDestroy();
  }

}
