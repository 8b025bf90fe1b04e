/*
 * Posts a feedback report to the primary server and passes the response code back through a
 * ResultCallback. upload fills in missing report fields, some of them from the logged-in user's
 * session, then serializes the report with DiagReport.toJson and hands the text to
 * HttpClient.post. The HTTP callback delivers either the parsed code or a ServerError. One shared
 * instance comes from getInstance.
 */
package com.prilelor.services.feedback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilelor.AppInitializer;
import com.prilelor.api.callback.ResultCallback;
import com.prilelor.error.ResponseException;
import com.prilelor.error.ServerError;
import com.prilelor.http.ApiResponse;
import com.prilelor.http.HttpCallback;
import com.prilelor.http.HttpClient;
import com.prilelor.services.codes.ProductCatalog;

import java.io.IOException;

public final class SuggestionUploader {

    private String endpoint = AppInitializer.primaryServerUrl + "api/nebula/other/addsug";

    private static final SuggestionUploader INSTANCE = new SuggestionUploader();
    public static SuggestionUploader getInstance() { return INSTANCE; }
    private SuggestionUploader() { }

    /**
     * Changes the report that is passed in, so the filled defaults stay on the caller's object.
     * callback may be null, and results and errors are then dropped.
     */
    public void upload(final DiagReport diagReport, final ResultCallback<Integer> callback) {
        final String url = AppInitializer.primaryServerUrl + "api/nebula/other/addsug";
        try {
            // Product name and contact are filled only when a user is logged in. The next five
            // fields fall back to the literal "none", and description gets no default.
            if (diagReport.getProductName() == null && AppInitializer.sessionManager.getUser() != null) diagReport.setProductName(ProductCatalog.getProductName(AppInitializer.sessionManager.getUser().getProductId()));
            if (diagReport.getContact() == null && AppInitializer.sessionManager.getUser() != null) diagReport.setContact(AppInitializer.sessionManager.getUser().getEmail());
            if (diagReport.getAppVersion() == null) diagReport.setAppVersion("none");
            if (diagReport.getDiagSoftwareName() == null) diagReport.setDiagSoftwareName("none");
            if (diagReport.getDiagSoftwareVersion() == null) diagReport.setDiagSoftwareVersion("none");
            if (diagReport.getVehicleBrand() == null) diagReport.setVehicleBrand("none");
            if (diagReport.getVehicleVin() == null) diagReport.setVehicleVin("none");

            // Parsing and re-serializing turns the multi-line text from toJson into compact JSON
            // before it is posted.
            final JSONObject jobj = JSON.parseObject(diagReport.toJson());
            HttpClient.post(url, jobj.toJSONString(), new HttpCallback() {
                @Override
                public void onFailure(IOException ex) {
                    ServerError cc = new ServerError();
                    cc.setMessage(ex.toString());
                    if (callback != null)
                        callback.onError(cc);
                }

                @Override
                public void onSuccess(String text) {
                    final ApiResponse apiResponse = new ApiResponse();
                    apiResponse.parse(text.toString());
                    // Only the code from the parsed response reaches the caller; the rest of the
                    // body is discarded.
                    final int code = apiResponse.getCode();
                    if (callback != null)
                        callback.onSuccess(code);

                }
            });
        } catch (ResponseException ex) {
            // A ResponseException from any call in the try block, before or during the post, is
            // wrapped in a ServerError.
            if (callback != null)
                callback.onError(new ServerError(ex));
        }
    }
}
