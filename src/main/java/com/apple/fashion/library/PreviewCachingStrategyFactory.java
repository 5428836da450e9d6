/*
 * Singleton that builds one caching strategy per cover grid, each sharing the single injected
 * preview provider, so every grid drives the same caches.
 */
package com.apple.fashion.library;

import com.apple.fashion.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory
{
    @Inject
    public PreviewCachingStrategyFactory()
    {
    }

    public PreviewCachingStrategy create(CoverGridView view)
    {
        return new PreviewCachingStrategy(view, _folioPreviewProvider);
    }

    @Inject FolioPreviewProvider _folioPreviewProvider;
}
