/*
 * Single shared factory that builds folios, articles, other folio parts, sections and
 * subscriptions. Each create method constructs the object, injects its fields from the application
 * graph and then calls postConstruct. That order matters: postConstruct relies on injected
 * dependencies, such as the signal factory that ContentImpl uses to create its change signal.
 */
package com.apple.fashion.model;

import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.model.vo.SectionDescriptor;
import com.apple.fashion.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory {
    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public FolioFactory() { }

    /**
     * The new folio receives this factory, so it can create its own articles and sections through
     * the same inject-then-postConstruct path.
     */
    public Folio createFolio(FolioDescriptor fd) {
        Folio folio = new Folio(fd, this);

        applicationGraph.inject(folio);

        folio.postConstruct();

        return folio;
    }

    public Article createArticle(ArticleDescriptor ad, Folio folio) {
        Article article = new Article(ad, folio);

        applicationGraph.inject(article);

        article.postConstruct();

        return article;
    }

    public OtherFolioPart createOtherFolioPart(ArticleDescriptor ad, Folio folio) {
        OtherFolioPart other = new OtherFolioPart(ad, folio);

        applicationGraph.inject(other);

        other.postConstruct();

        return other;
    }

    public Section createSection(SectionDescriptor sd, Folio folio) {
        Section section = new Section(sd, folio);

        applicationGraph.inject(section);

        section.postConstruct();

        return section;
    }

    public Subscription createSubscription(Receipt receipt) {
        Subscription subscription = new Subscription(receipt);

        applicationGraph.inject(subscription);

        subscription.postConstruct();

        return subscription;
    }
}
