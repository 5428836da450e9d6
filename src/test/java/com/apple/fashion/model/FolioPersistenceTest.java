package com.apple.fashion.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.model.vo.FolioDescriptor;
import com.apple.fashion.model.vo.SectionDescriptor;
import com.apple.fashion.testing.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A folio built by the app's FolioFactory is stored through the DAOs that the model classes get
 * from PersistenceManager (ApplicationOpenHelper's database, tables from R.raw.ormlite_config),
 * and a fresh query, with the shared object cache cleared, reads it back with its parts.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioPersistenceTest {

    private final List<Folio> _stored = new ArrayList<Folio>();

    /** The model's DAOs are static, so a later test in this JVM may read the same database. */
    @After
    public void removeStoredFolios() throws Exception {
        for (Folio folio : _stored) {
            Folio.getDao().deleteById(folio.getLocalStorageId());
        }
    }

    /** A folio with a section "front" holding article "cover" (index 0) and other part "fonts". */
    private Folio storedFolio() throws Exception {
        FolioDescriptor fd = new FolioDescriptor();
        fd.id = "folio-1";
        fd.magazineTitle = "Stored";
        fd.serverVersion = 3;
        SectionDescriptor sd = new SectionDescriptor();
        sd.name = "front";
        sd.serverVersion = 2;
        fd.sectionDescriptors.add(sd);
        fd.articleDescriptors.add(part("cover", 0));
        fd.articleDescriptors.add(part("fonts", null));

        Folio folio = AppTestSupport.get(FolioFactory.class).createFolio(fd);
        folio.persist();
        _stored.add(folio);
        return folio;
    }

    private static ArticleDescriptor part(String id, Integer index) {
        ArticleDescriptor ad = new ArticleDescriptor();
        ad.id = id;
        ad.index = index;
        ad.title = id + " title";
        ad.section = "front";
        ad.serverVersion = 1;
        return ad;
    }

    /**
     * Drops every model object from the cache that the model's DAOs share (the graph's
     * ModelObjectCache) and loads the folio again from its row.
     */
    private static Folio reload(Folio folio) throws Exception {
        Folio.getDao().getObjectCache().clearAll();
        Folio loaded = Folio.getDao().queryForId(folio.getLocalStorageId());
        assertNotSame(folio, loaded);
        return loaded;
    }

    @Test
    public void folioReadsBackWithItsSectionAndParts() throws Exception {
        Folio folio = reload(storedFolio());

        assertEquals("folio-1", folio.getId());
        assertEquals("Stored", folio.getMagazineTitle());
        assertEquals(3, folio.getCurrentServerVersion());

        Section section = folio.getSections().get("front");
        assertEquals(2, section.getCurrentServerVersion());
        assertSame(folio, section.getFolio());

        assertEquals(1, folio.getArticles().size());
        Article article = folio.getArticles().get(0);
        assertEquals("cover", article.getId());
        assertEquals("cover title", article.getTitle());
        assertSame(folio, article.getFolio());
        assertSame(section, article.getSection());

        FolioPart<?> other = folio.getPartsMap().get("fonts");
        assertTrue(other instanceof OtherFolioPart);
        assertSame(section, other.getSection());
        assertEquals(2, folio.getPartsMap().size());
        assertSame(article, section.getPartsMap().get("cover"));
        assertSame(other, section.getPartsMap().get("fonts"));
        assertSame(other, FolioPart.queryForId(other.getLocalStorageId()));
    }

    /** Changes made after a folio was stored reach the rows when the folio is persisted again. */
    @Test
    public void laterChangesAreStoredWithTheFolio() throws Exception {
        Folio folio = reload(storedFolio());
        folio.setScrollPosition(new ScrollPosition(10, 0, 0, 0), this, false);
        folio.getArticles().get(0).setScrollPosition(new ScrollPosition(0, 2, 3, 2), this, false);
        folio.persist();

        folio = reload(folio);
        assertEquals(new ScrollPosition(10, 0, 0, 0), folio.getScrollPosition());
        assertEquals(new ScrollPosition(0, 2, 3, 2), folio.getArticles().get(0).getScrollPosition());
    }

    /** An orphaned part keeps its row but is no longer found by its folio or section. */
    @Test
    public void orphanedPartIsNotLoadedAgain() throws Exception {
        Folio folio = reload(storedFolio());
        FolioPart<?> other = folio.getPartsMap().get("fonts");
        other.orphan();
        assertFalse(folio.getPartsMap().containsKey("fonts"));
        other.persist();

        folio = reload(folio);
        assertNull(folio.getPartsMap().get("fonts"));
        assertNull(folio.getSections().get("front").getPartsMap().get("fonts"));
        assertEquals(1, folio.getPartsMap().size());
        assertTrue(FolioPart.queryForId(other.getLocalStorageId()) instanceof OtherFolioPart);
    }
}
