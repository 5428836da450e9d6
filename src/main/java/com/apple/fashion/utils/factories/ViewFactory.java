/*
 * Injectable singleton that makes a new view on each call: ScrollView2D and FolioDrawerLayout are
 * inflated from layouts, and ArticleView is constructed directly.
 */
package com.apple.fashion.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.apple.fashion.R;
import com.apple.fashion.folioview.toc.TocListView;
import com.apple.fashion.folioview.view.ArticleView;
import com.apple.fashion.folioview.view.FolioDrawerLayout;
import com.apple.fashion.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory
{
  @Inject
  public ViewFactory()
  {
    
  }
  
  public ScrollView2D createScrollView(Context context)
  {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With a null parent, the view comes back unattached and the root's layout_ attributes are
    // ignored; the cast throws ClassCastException if the root is not a ScrollView2D.
    return (ScrollView2D)inflater.inflate(R.layout.layer_view, null);
  }
  
  public ArticleView createArticleView(Context context)
  {
    return new ArticleView(context);
  }

	public FolioDrawerLayout createFolioView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// folio_view must contain a TocListView with the id main_toc_list, which is given this
		// drawer layout before the view is returned.
		final FolioDrawerLayout view = (FolioDrawerLayout)inflater.inflate(R.layout.folio_view, null);
		// TODO Move this into folio view, which seems like a better place
		((TocListView)view.findViewById(R.id.main_toc_list)).setDrawerLayout(view);
		return view;
	}
}
