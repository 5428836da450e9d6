/*
 * Answers "folioDataService" requests from JavaScript about the folio currently held by
 * FolioViewModel. call dispatches on the "method" key and replies with the article count, metadata
 * for an article at an offset from the focused one, or the current reading position. Each reply
 * echoes the request's callbackId through sendSuccessUpdate or sendErrorUpdate, so the script can
 * match replies to requests. A request that arrives while no folio is current gets no reply at
 * all.
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.LayoutType;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {

    /**
     * The error code sent to JavaScript is the constant's ordinal, so NO_VALID_DATA is 0 and
     * ARTICLE_NOT_DOWNLOADED is 1; reordering the constants changes the codes.
     */
    private enum FolioDataError {
        NO_VALID_DATA ("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;

        FolioDataError(String errorMessage) {

            _errorMessage = errorMessage;
        }

        public String toString() {

            return _errorMessage;
        }
    }

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;


    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }


    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();

            JSONObject update = new JSONObject();

            //path and update parameters
            json.put("path", getName());

            Folio currentFolio = _folioViewModel.getCurrentFolio();
            if(currentFolio != null) {
                // Both totals carry the same article count. With no current folio, the "update"
                // object is sent empty.
                update.put("totalArticlesInFolio", currentFolio.getArticles().size());
                update.put("totalArticlesInSection", currentFolio.getArticles().size());
            }
            json.put("update", update);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }

        return json;
    }

    @Override
    protected void call(JsApiAction msg) {

        try {
            String methodName = msg.data.getString("method");
            // optInt yields 0 when callbackId is absent or not numeric, so such replies carry
            // callbackId 0.
            int callbackID = msg.data.optInt("callbackId");

            Folio currentFolio = _folioViewModel.getCurrentFolio();
            if(currentFolio != null) {

                    if (methodName.equals("getTotalArticlesInSection")) {
                        JSONObject update = new JSONObject();

                        update.put("totalArticlesInSection", currentFolio.getArticles().size());

                        sendSuccessUpdate(update, callbackID);

                } else if (methodName.equals("getArticleMetaData")) {
                    int relativeIndex = msg.data.optInt("relativeIndex");
                    sendArticleMetadata(currentFolio, relativeIndex, callbackID);

                } else if (methodName.equals("getArticlePosition")) {

                    sendCurrentArticlePosition(currentFolio, callbackID);
                } else {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE,
                            "Warning: the method received from javascript is not supported by native viewer: %s",
                            methodName);

                }
            }

        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private void sendCurrentArticlePosition(Folio currentFolio, int callbackID) throws JSONException {
        JSONObject update = new JSONObject();

        // The focus index is used directly as a list index without a range check, so it must point
        // inside the article list.
        int currentArticleIndex = currentFolio.getScrollPosition().getFocusIndex();
        Article article = currentFolio.getArticles().get(currentArticleIndex);

        update.put("currentIndexInFolio", currentArticleIndex);
        update.put("currentIndexInSection", currentArticleIndex);
        // The page number is the article's own focus index, and the total comes from
        // FolioViewUtils for that article.
        update.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
        update.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article));

        sendSuccessUpdate(update, callbackID);
    }

    private void sendArticleMetadata(Folio currentFolio, int relativeIndex, int callbackID) throws JSONException {

        // For a missing relativeIndex, optInt gives 0, which selects the focused article itself.
        int currentArticleIndex = currentFolio.getScrollPosition().getFocusIndex();
        int indexOfRequestedArticle = 0;

        // In a right-bound folio reading order runs backward through the list, so the offset is
        // subtracted. With focus 5 and relativeIndex 1, the target is 4 for right binding and 6
        // otherwise.
        if(currentFolio.isRightBinding()) {
            indexOfRequestedArticle = currentArticleIndex - relativeIndex;
        } else {
            indexOfRequestedArticle = currentArticleIndex + relativeIndex;
        }

        // A target outside the list yields NO_VALID_DATA. An article whose manifest is not loaded
        // yields ARTICLE_NOT_DOWNLOADED instead of metadata.
        if (indexOfRequestedArticle >= 0 && indexOfRequestedArticle < currentFolio.getArticles().size()) {

            Article article = currentFolio.getArticles().get(indexOfRequestedArticle);

            if (article.isArticleManifestLoaded()) {

                JSONObject update = new JSONObject();

                update.put("title", article.getTitle());
                update.put("description", article.getDescription());
                update.put("author", article.getAuthor());
                update.put("kicker", article.getKicker());
                update.put("articleTOCPreviewURL", article.getTocThumbnail());
                update.put("isHorizontalSwipeOnly",_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);

                // hasFreePreview is always reported as false
                update.put("hasFreePreview", false);

                sendSuccessUpdate(update, callbackID);

            } else {
                sendErrorUpdate(callbackID, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }

        } else {

            sendErrorUpdate(callbackID, FolioDataError.NO_VALID_DATA);
        }
    }

    /**
     * Status 1 marks success. The callbackId is added to the caller's object, which is then
     * wrapped under "update" before being sent.
     */
    private void sendSuccessUpdate(JSONObject update, int callbackId) throws JSONException {
        JSONObject msg = new JSONObject();
        update.put("status", 1);
        update.put("callbackId", callbackId);
        msg.put("update", update);

        sendUpdate(msg);
    }

    /**
     * Status 0 marks failure, and the reply carries the enum's ordinal as errorCode and its
     * message as errorMessage.
     */
    private void sendErrorUpdate(int callbackId, FolioDataError error) throws JSONException {
        JSONObject msg = new JSONObject();
        JSONObject update = new JSONObject();
        update.put("status", 0);
        update.put("callbackId", callbackId);
        update.put("errorCode", error.ordinal());
        update.put("errorMessage", error.toString());
        msg.put("update", update);

        sendUpdate(msg);
    }

}
