/*
 * Builds the controllers used by the folio view, and is kept as one shared instance. The article,
 * article content and folio controllers are built only from the caller's arguments. The back stack
 * manager and HUD controller also receive services held in the factory's injected fields. Those
 * fields are filled after construction, so createBackStackManager and createHudViewController need
 * an instance obtained from the injector.
 */
package com.apple.fashion.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory
{
    @Inject SignalFactory _signalFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject SettingsService _settingsService;

    @Inject
    public ViewControllerFactory()
    {
    }

    public ArticleViewController createArticleController(
            Article article, int articleIndex, Context context, int sequenceNumber, boolean isDetailer, float scale, Dimension size)
    {
        return new ArticleViewController(article, articleIndex, context, sequenceNumber, isDetailer, scale, size);
    }

    public ArticleContentViewController createArticleContentController(Article article, Context context, int sequenceNumber, boolean isDetailer, float scale, Dimension size)
    {
        return new ArticleContentViewController(article, context, sequenceNumber, isDetailer, scale, size);
    }

    public FolioViewController createFolioController(Folio folio, Context context)
    {
        return new FolioViewController(folio, context);
    }

    public FolioBackStackManager createBackStackManager(Folio folio)
    {
        // Hands over the injected signal factory and utils; on an instance made with plain new
        // these would still be null.
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity context, Folio folio)
    {
        // The HUD controller gets the injected settings service and is initialised with the folio
        // before it is returned, so callers receive it ready to use.
        HudViewController hudViewController = new HudViewController(context, _settingsService);
        hudViewController.initWithFolio(folio);
        return hudViewController;
    }
}
