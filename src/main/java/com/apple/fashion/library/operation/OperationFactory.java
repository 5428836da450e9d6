/*
 * Builds every kind of library operation through one fixed sequence: construct it with its
 * arguments, give it the caller's id, let the application's Dagger ObjectGraph fill its @Inject
 * fields, then call postConstruct. The overloads without an id pass null, and
 * OperationManager.registerOperation gives a fresh id to any operation whose getId() is null when
 * it is registered. Several operations receive their folio or section through a setter after
 * postConstruct instead of through the constructor. The factory holds no state of its own apart
 * from the injected graph.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.model.Section;
import com.apple.fashion.purchasing.PurchasingActivity;
import com.apple.fashion.purchasing.PurchasingService;
import com.apple.fashion.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory
{
    // marking private can lead to auto-gen inject adapters never being generated - use caution
    @Inject ObjectGraph _applicationGraph;

    @Inject
    public OperationFactory() { }

    public LibraryUpdate createUpdate(String operationId, LibraryModel model)
    {
        // Injection comes after construction and before postConstruct, so postConstruct runs with
        // the injected fields already in place; swapping these steps would run it with those
        // fields unset.
        LibraryUpdate operation = new LibraryUpdate(model);
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    public LibraryUpdate createUpdate(LibraryModel model)
    {
        // Passes a null id so that OperationManager.registerOperation, which fills in null ids,
        // assigns one.
        return createUpdate(null, model);
    }

    public GetFolioInfo createGetFolioInfo(String operationId, String productId, LibraryModel model)
    {
        GetFolioInfo operation = new GetFolioInfo(model, productId);
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    public SignIn createSignIn(String operationId, String username, String password, String token)
    {
        SignIn operation = new SignIn(username, password, token);
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    public SignIn createSignIn(String username, String password, String token)
    {
        return createSignIn(null, username, password, token);
    }

    public SignOut createSignOut(String operationId)
    {
        SignOut operation = new SignOut();
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    public SignOut createSignOut()
    {
        return createSignOut(null);
    }

    public Subscribe createSubscribe(LibraryModel model, String targetSku, PurchasingService.PurchaseResponse purchaseCallback)
    {
        // Unlike most creators, there is no setId call and no overload taking an id, so the id is
        // whatever the Subscribe constructor leaves.
        Subscribe operation = new Subscribe(model, targetSku, purchaseCallback);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    public FolioDownload createFolioDownload(String operationId, Folio folio)
    {
        FolioDownload operation = new FolioDownload();
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        // The folio is set only after postConstruct, so postConstruct runs while this operation
        // has no folio yet; the update, archive and section creators follow the same order.
        operation.setFolio(folio);

        return operation;
    }

    public FolioDownload createFolioDownload(Folio folio)
    {
        return createFolioDownload(null, folio);
    }

    public FolioUpdate createFolioUpdate(Folio folio)
    {
        return createFolioUpdate(null, folio);
    }

    public FolioUpdate createFolioUpdate(String operationId, Folio folio)
    {
        FolioUpdate operation = new FolioUpdate();
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setFolio(folio);

        return operation;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity callerActivity)
    {
        return createFolioPurchase(null, folio, callerActivity);
    }

    public FolioPurchase createFolioPurchase(String operationId, Folio folio, PurchasingActivity callerActivity)
    {
        FolioPurchase operation = new FolioPurchase(folio, callerActivity);
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    /**
     * Like Subscribe, this gets no caller-supplied id.
     */
    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt)
    {
        RegisterReceipt operation = new RegisterReceipt(folio, receipt);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        return operation;
    }

    public FolioArchive createFolioArchive(Folio folio)
    {
        return createFolioArchive(null, folio);
    }

    public FolioArchive createFolioArchive(String operationId, Folio folio)
    {
        FolioArchive operation = new FolioArchive();
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setFolio(folio);

        return operation;
    }

    public LoadPreview createLoadPreview(String operationId, Folio folio, Orientation orientation, int width, int height)
    {
        // Width and height are handed to LoadPreview as given, with no check for zero or negative
        // sizes.
        LoadPreview operation = new LoadPreview(folio, orientation, width, height);
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    public ViewFolio createViewFolio(String operationId, Folio folio)
    {
        ViewFolio operation = new ViewFolio(folio);
        operation.setId(operationId);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    public SectionDownload createSectionDownload(Section section)
    {
        SectionDownload operation = new SectionDownload();
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setSection(section);

        return operation;
    }

    public SectionUpdate createSectionUpdate(Section section)
    {
        SectionUpdate operation = new SectionUpdate();
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setSection(section);

        return operation;
    }

    /**
     * The part goes in through the constructor, so unlike SectionDownload it is passed before
     * postConstruct runs.
     */
    public PartDownload createPartDownload(FolioPart<?> part)
    {
        PartDownload operation = new PartDownload(part);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    /**
     * currentArticleIndex is passed through unchecked.
     */
    public FolioParse createFolioParse(Folio folio, int currentArticleIndex)
    {
        // No id is set here, so registration is left to supply one.
        FolioParse operation = new FolioParse(folio, currentArticleIndex);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }

    /**
     * isRightBinding is passed to ArticleParse unchanged.
     */
    public ArticleParse createArticleParse(Article article, boolean isRightBinding)
    {
        ArticleParse operation = new ArticleParse(article, isRightBinding);
        _applicationGraph.inject(operation);
        operation.postConstruct();

        return operation;
    }
}
