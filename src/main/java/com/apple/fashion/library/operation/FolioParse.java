/*
 * Makes sure each article of a folio has its manifest loaded, working on the operation's own
 * thread in an order centred on the article the reader is looking at. doWork builds a
 * PriorityBlockingQueue ordered by WindowThenRemainderOrder and polls it. Installed articles are
 * parsed at once through an ArticleParse, while uninstalled ones are parked in _needToBeInstalled
 * with a change handler that re-queues them when they install. Scroll events set a token that
 * makes the worker rebuild the queue around the new focus. The worker and the signal handlers
 * share the queue, the token and the wait/notify monitor _lock, and cancel or suspend wake a
 * waiting worker.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.model.ScrollPosition;
import com.apple.fashion.signal.ChangeSignalMessage;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * Article manifest parse operation. This ensures all articles in the provided folio have their
 * manifest loaded. These operations are normally ordered based on the provided article index.
 */
public class FolioParse extends Operation<FolioParse.Progress>
{
        /**
         * Progress value handed to updateProgress after each successful parse; it holds only the
         * article that was just parsed.
         */
        public final static class Progress
        {
                private Article _article;

                Progress(Article article)
                {
                        _article = article;
                }


        }

        private final Folio _folio;

        /**
         * Written by the scroll handler and read by the worker for logging and reordering;
         * volatile so the worker sees the latest value, while the handler's compare-and-set runs
         * under _lock.
         */
        private volatile int _currentArticleIndex;

        /**
         * Guards replacement of _articleQueue, the _needToReprioritize token and the adds made by
         * install handlers, and is the monitor the worker waits on when the queue runs dry.
         */
        private final Object _lock = new Object();

        /**
         * Set by the scroll handler when the focus index changes and cleared by the worker at the
         * top of its next loop pass.
         */
        private boolean _needToReprioritize = false;

        /**
         * Null until doWork builds it; install handlers add to it, and they are only registered
         * after it exists.
         */
        PriorityBlockingQueue<Article> _articleQueue = null;

        /**
         * Supplies the ArticleParse run for each article; it is filled by the injection adapter,
         * so it is null until members are injected.
         */
        @Inject
        OperationFactory _operationFactory;

        /**
         * Articles waiting to be installed before they can be parsed.
         */
        private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

        /**
         * currentArticleIndex is only a starting focus; buildPrioritizedArticleList clamps it into
         * range, so out-of-range values are accepted here.
         */
        public FolioParse(Folio folio, final int currentArticleIndex)
        {
                super(false);

                // Operation Configuration
                _isPausable = false;
                _isCancelable = true;
                _isDeterminate = true;

                _folio = folio;

                _currentArticleIndex = currentArticleIndex;

                // Ownership
                setOwner(_folio);
        }

        public String getFolioId() {
                return _folio.getId();
        }

        @Override
        public void doWork() throws Throwable
        {
                // Read once, so the first build and every later rebuild use the same reading
                // direction.
                final boolean rightBinding = _folio.isRightBinding();

               // Built under _lock because the scroll and install handlers also reach the queue
               // reference.
               synchronized (_lock) {
                       // Shared with the signal handlers
                       _articleQueue = buildPrioritizedArticleList(_folio.getArticles(),
                               _currentArticleIndex, rightBinding);
               }

                // A null queue means the folio has no articles; returning here happens before the
                // try, so no handler is added and the finally block does not run.
                if ( _articleQueue == null ) {

                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
                        return;
                }
                try
                {
                        // Scroll changes are watched only while parsing runs; the finally block
                        // removes this handler on every exit path.
                        _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d",
                                    _articleQueue.size(), _currentArticleIndex);

                        // true if the article queue was emptied once since the start of the operation
                        boolean emptiedOnce = false;

                        // Process our Articles
                        while ( !_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty() )
                        {
                                // Account for pause/cancellation status
                                checkForInterruption(true);

                                // The loop runs while either collection holds work, so parked
                                // articles keep it alive after the queue drains. The token is
                                // checked under _lock because the scroll handler sets it there.
                                synchronized (_lock)
                                {
                                        if ( _needToReprioritize) {

                                                // Consume the token
                                                _needToReprioritize = false;

                                                // Reprioritize only until the queue first runs empty and only while
                                                // more than one article remains; otherwise restart the loop.
                                                if (emptiedOnce || _articleQueue.size() <= 1)
                                                {
                                                        // continue jumps back to the loop test and skips
                                                        // this pass's poll; nothing is lost, since the
                                                        // queued articles are polled on the next pass.
                                                        continue;
                                                }

                                                // Reprioritize our article queue
                                                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d " +
                                                        "articles, current article index = %d",
                                                        _articleQueue.size(), _currentArticleIndex);

                                                // drainTo moves every remaining article into a new
                                                // queue ordered around the new focus, and swapping
                                                // the field under _lock makes later handler adds
                                                // land in the new queue. With 11 articles, the focus
                                                // moved to 5 and left-to-right binding, they come
                                                // out as 5, 6, 7, 8, 4, 3, 2, 9, 10, 1, 0.
                                                _articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, rightBinding);
                                        }
                                }

                                // Must poll because of Signals.
                                Article article = _articleQueue.poll();

                                // A null poll means the queue is empty but articles are still
                                // waiting for install; the worker blocks until a handler adds one
                                // and notifies, or until cancel or suspend change the state and
                                // notify.
                                if (article == null) {
                                        // Wait for pump from signal handlers or interruption
                                        synchronized(_lock) {
                                                // The size is tested again after each wake-up, so a
                                                // spurious wake-up sends the worker back to wait; a
                                                // state other than ACTIVE ends the wait so
                                                // checkForInterruption sees it on the next pass.
                                                while(_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE)) {
                                                        _lock.wait();
                                                }
                                                // Once the worker has waited here, the queue counts
                                                // as emptied and later scroll changes no longer
                                                // reorder it.
                                                emptiedOnce = true;
                                        }
                                } else {
                                        // Articles whose manifest is already loaded are dropped
                                        // with no parse and no progress report.
                                        if (!article.isArticleManifestLoaded()) {
                                                // An article that is not installed, or not open to a
                                                // new state-changing operation, cannot be parsed
                                                // yet, so it is parked until its install signal
                                                // arrives.
                                                if(!article.isInstalled() || !article.isNewStateChangingOperationAllowed()) {
                                                        addSignalHandler(article);

                                                        // Race condition: an install event could have been lost
                                                        // before the signal handler was added
                                                        if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {
                                                                // The handler comes off first, so a later install
                                                                // signal cannot queue this article a second time
                                                                // after it is parsed here.
                                                                removeSignalHandler(article);
                                                                parseArticle(article);
                                                        }

                                                } else {
                                                        parseArticle(article);
                                                }

                                        }
                                }
                        }
                }
                catch (Throwable t)
                {
                        // Cancellation and suspension only get a log line here; every throwable,
                        // these included, is rethrown to the caller.
                        if (t instanceof CancellationException) {
                                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
                        } else if(t instanceof SuspensionException ) {
                                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
                        }
                        throw t;
                }
                finally
                {
                        // Runs on success, failure, cancel and suspend alike, so no handler stays
                        // attached to the folio or to parked articles.
                        _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
                        // Holding _lock keeps the install handlers, which change the set under the
                        // same lock, out while the set is walked and cleared.
                        synchronized (_lock) {
                                for (Article article: _needToBeInstalled) {
                                        article.getChangedSignal().remove(_changeHandler);
                                }
                                _needToBeInstalled.clear();
                        }
                }
                // Reached only when both the queue and the waiting set are empty and nothing was
                // thrown.
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
        }

        @Override
        public boolean cancel() {
                // Only a successful cancel wakes the worker; the notify pairs with the wait in
                // doWork, which then sees a state other than ACTIVE.
                if ( super.cancel() ) {
                        synchronized (_lock) {
                                _lock.notify();
                        }
                        return true;
                }
                return false;
        }

        @Override
        public boolean suspend() {
                // Same wake-up as cancel, so a suspended operation does not stay blocked on an
                // empty queue.
                if ( super.suspend() ) {
                        synchronized (_lock) {
                                _lock.notify();
                        }
                        return true;
                }
                return false;
        }

        /**
         * Runs the ArticleParse synchronously on the calling thread, so each article is fully
         * parsed before the next one is polled.
         */
        private void parseArticle(Article article) throws Throwable {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());

                // Parse our article
                ArticleParse parse = _operationFactory.createArticleParse(article, _folio.isRightBinding());

                parse.run();

                // Throw Exception (if any) from operation
                Throwable t = parse.getThrowable();

                // A failure inside ArticleParse is rethrown here, which ends doWork's loop and the
                // whole folio parse.
                if(t != null) {
                        throw t;
                }

                // Error if the selected article does not match the folio's supported orientations.
                if ( _folio.getSupportedOrientations()
                        != article.getOrientations() ) {
                        // Every article must report exactly the folio's supported orientations; a
                        // mismatch ends the whole folio parse, not just this article, even though
                        // its manifest has already loaded.
                        throw new IllegalStateException("Folio contains " +
                                "articles that do not support all of the folio's orientations!");
                }

                // Progress is reported only after both the parse and the orientation check pass.
                updateProgress(new Progress(article));
        }

        /**
         * Parks an article: it goes into the waiting set, which keeps doWork's loop alive, and the
         * change handler is subscribed to its signal.
         */
        private void addSignalHandler(Article article)
        {
                _needToBeInstalled.add(article);
                article.getChangedSignal().add(_changeHandler);
        }

        /**
         * Undoes addSignalHandler; the install handlers call it under _lock.
         */
        private void removeSignalHandler(Article article)
        {
                _needToBeInstalled.remove(article);
                article.getChangedSignal().remove(_changeHandler);
        }

        static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles,
                                                     final int currentArticleIndex,
                                                     final boolean isRightToLeft) {
                final int articleCount = articles.size();

                // An empty list yields null, which doWork treats as nothing to parse. Otherwise
                // the index is clamped into range, so with 4 articles an index of 9 becomes 3 and
                // -2 becomes 0.
                if (articleCount < 1) return null;

                // Ensure we don't have an invalid index!
                final int actualIndex = Math.max(0, Math.min(currentArticleIndex, articleCount - 1));

                // Strategy to iterate over remaining articles
                Comparator<Article> order = new WindowThenRemainderOrder(actualIndex, isRightToLeft);

                PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(articleCount, order);

                for (int i = 0; i < articleCount; i++) {
                        queue.add(articles.get(i));
                }
                return queue;
        }

        /**
         * A fresh queue with a new comparator is built because a PriorityBlockingQueue keeps the
         * ordering it was created with; the index is used as given, without the clamping done in
         * buildPrioritizedArticleList, and drainTo leaves the old queue empty.
         */
        static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> queue,
                                                      final int currentArticleIndex,
                                                      final boolean isRightToLeft) {
                int articleCount = queue.size();
                // Strategy to iterate over remaining articles
                Comparator<Article> order = new WindowThenRemainderOrder(currentArticleIndex, isRightToLeft);

                PriorityBlockingQueue<Article> newQueue = new PriorityBlockingQueue<Article>(articleCount, order);

                queue.drainTo(newQueue);

                return newQueue;
        }

        /**
         * Orders the parse queue. The focus article sorts first. When the focus index is above 0,
         * articles within WINDOW_SIZE of it come next, with the binding deciding which side leads.
         * All other articles follow, with those after the focus ahead of those before it.
         */
        private static final class WindowThenRemainderOrder implements Comparator<Article> {

                // Largest distance from the initial article that still counts as inside the window
                static final int WINDOW_SIZE = 3;

                final int _initialArticleIndex;

                final boolean _isRightToLeft;

                WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft) {
                        _initialArticleIndex = initialArticleIndex;
                        _isRightToLeft = isRightToLeft;
                }

                @Override
                public int compare(Article lhs, Article rhs) {
                        int lhsIndex = lhs.getIndex();

                        // Checked before rhs is read, so the focus article wins any comparison it
                        // takes part in as lhs.
                        if (lhsIndex == _initialArticleIndex) {
                                // lhs should go first
                                return -1;
                        }

                        int rhsIndex = rhs.getIndex();

                        if (rhsIndex == _initialArticleIndex) {
                                // rhs should go first
                                return 1;
                        }

                        // Outside the window, an article after the focus always precedes one
                        // before it. On the same side, left-to-right prefers the nearer article
                        // and right-to-left the farther one. With focus 5 of 11 and right-to-left
                        // binding the order is 5, 4, 3, 2, 6, 7, 8, 10, 9, 0, 1.
                        int lDiff = Math.abs(lhsIndex - _initialArticleIndex);
                        int rDiff = Math.abs(rhsIndex - _initialArticleIndex);

                        boolean lhsIsAfterInitial = lhsIndex > _initialArticleIndex;
                        boolean rhsIsAfterInitial = rhsIndex > _initialArticleIndex;

                        // With the focus at index 0 no article lies before it, so the window is
                        // skipped and only the rules after it apply.
                        if (_initialArticleIndex > 0) {
                                boolean lHitsWindow = lDiff <= WINDOW_SIZE;
                                boolean rHitsWindow = rDiff <= WINDOW_SIZE;

                                // An article inside the window always precedes one outside it.
                                if (lHitsWindow) {
                                        if (rHitsWindow) {
                                                // Both in window
                                                if (lhsIsAfterInitial == rhsIsAfterInitial) {
                                                        // Compare distances from initial
                                                        return lDiff < rDiff ? -1 : 1;
                                                }
                                                // When the two articles are on opposite sides within
                                                // the window, right-to-left binding puts the one
                                                // before the focus first and left-to-right the one
                                                // after it, whatever their distances. For focus 5,
                                                // article 4 beats 8 right-to-left, and 8 beats 4
                                                // left-to-right.
                                                if (_isRightToLeft) {
                                                        // Prefer before initial
                                                        // lhs comes first if it's before
                                                        return lhsIsAfterInitial ? 1 : -1;
                                                }
                                                // Prefer after initial
                                                // rhs comes first if it's after
                                                return rhsIsAfterInitial ? 1 : -1;
                                        }
                                        // lhs comes first
                                        return -1;
                                } else if (rHitsWindow) {
                                        // rhs comes first
                                        return 1;
                                }

                                // fall through to other comparisons
                        }

                        // Neither is in the window, or there is no window

                        if (lhsIsAfterInitial && !rhsIsAfterInitial) {
                                // lhs
                                return -1;
                        }

                        else if (!lhsIsAfterInitial && rhsIsAfterInitial) {
                                // rhs
                                return 1;
                        }

                        // Both are after initial or both preceded initial

                        if (_isRightToLeft) {
                                // If both are same side of initial prefer greater distance
                                return lDiff >= rDiff ? -1 : 1;
                        }

                        // If both are same side of initial prefer less distance
                        return lDiff >= rDiff ? 1 : -1;
                }
        }

        /**
         * Handler for scroll position changes; flags the queue for reprioritization when the focused article changes.
         */
        private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler =
                new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
        {
                @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
                {
                        // Runs on the dispatching thread and only records the new focus and sets
                        // the token; the worker does the reordering itself on its next pass.
                        int currentArticleIndex = message.getNewValue().getFocusIndex();
                        synchronized (_lock)
                        {
                                // Repeated events with the same focus leave the token alone, so
                                // scrolling within one article does not rebuild the queue.
                                if ( _currentArticleIndex != currentArticleIndex)
                                {
                                        _currentArticleIndex = currentArticleIndex;
                                        _needToReprioritize = true;
                                }
                        }
                }
        };

        /**
         * Handler for article changes. Only interested when an article becomes installed
         */
        private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
        {
                @Override
                public void onDispatch(List<PropertyChange<Article>> changes)
                {
                        for (PropertyChange<Article> change : changes)
                        {
                                // Only "isInstalled" changes matter; other property changes in the
                                // same batch are skipped.
                                if (change.getPropertyName().equals("isInstalled")) {
                                        Article article = change.getChangedObject();
                                        if (article.isInstalled()) {
                                                // If a state-changing operation is still attached to
                                                // the installed article, it is cast to PartDownload,
                                                // and queuing waits until its removed signal fires
                                                // _partDownloadDoneHandler once.
                                                if ( article.getCurrentStateChangingOperation() != null  ) {
                                                        PartDownload partDownload = (PartDownload) article.getCurrentStateChangingOperation();
                                                        partDownload.getRemovedSignal().addOnce(_partDownloadDoneHandler);
                                                } else {
                                                        // Queue the installed article for parsing
                                                        synchronized (_lock) {
                                                                // Adding, unparking and notify happen together under
                                                                // _lock, so the waiting worker wakes to a non-empty
                                                                // queue and the article no longer counts as waiting.
                                                                _articleQueue.add(article);
                                                                removeSignalHandler(article);
                                                                _lock.notify();
                                                        }
                                                }

                                        }
                                }
                        }
                }
        };

        /**
         * Fires once when an article's PartDownload is removed; the download's owner is taken as
         * the article. The article is queued only if it is still installed; otherwise it stays
         * parked with its change handler attached.
         */
        private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
                @Override
                public void onDispatch(Operation<PartDownload.Progress> partDownload) {
                        Article article = (Article) partDownload.getOwner();
                        if ( article.isInstalled() ) {
                                // Queue the installed article for parsing
                                synchronized ( _lock ) {
                                       _articleQueue.add(article);
                                        removeSignalHandler(article);
                                        _lock.notify();
                                }
                        }
                }
        };
}
