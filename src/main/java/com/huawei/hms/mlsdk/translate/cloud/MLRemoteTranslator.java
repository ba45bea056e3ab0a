/*
 * Translates one string through a remote REST service and keeps one cached translator for each
 * pair of application key and setting, handed out by getInstance. Both asyncTranslate (through
 * TranslateTask) and syncTranslate reach translateText, which records analytics stages, wraps the
 * text in a one-item request and calls requestTranslation. That method checks the length, gets
 * service URLs and headers, then posts the JSON request to each URL in turn until one answers HTTP
 * 200. parseResponse then turns that body into translation items, or into an MLException chosen by
 * the service return code. Every request overwrites the shared translateService field.
 */
package com.huawei.hms.mlsdk.translate.cloud;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;

import retrofit2.Response;

import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.grs.GrsUtils;
import com.huawei.hms.ml.language.common.base.RestErrorResponse;
import com.huawei.hms.ml.language.common.utils.ExceptionUtils;
import com.huawei.hms.mlsdk.common.AppSettingHolder;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.translate.MLTranslateRequest;
import com.huawei.hms.mlsdk.translate.TranslationItem;
import com.huawei.hms.mlsdk.translate.cloud.bo.RemoteTranslateResponse;
import com.huawei.hms.mlsdk.translate.cloud.bo.RemoteTranslateResult;
import com.huawei.hms.mlsdk.translate.cloud.bo.RemoteTranslatedResultData;
import com.huawei.hms.mlsdk.translate.internal.EventReporter;
import com.huawei.hms.mlsdk.translate.internal.RequestHeaders;
import com.huawei.hms.mlsdk.translate.internal.RestClientProvider;
import com.huawei.hms.mlsdk.translate.internal.TranslateApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * Remote translator in full text translation.
 *
 */
public class MLRemoteTranslator {
    private static final String LOG = "MLRemoteTranslator";

    private TranslateApi translateService;

    private MLApplication application;

    private MLRemoteTranslateSetting setting;

    /**
     * Keyed by an AppSettingHolder built from the application's unique key and the setting, so
     * reuse depends on that holder's equality; access is guarded only by getInstance being static
     * synchronized.
     */
    private static final Map<AppSettingHolder<MLRemoteTranslateSetting>, MLRemoteTranslator> translatorCache
            = new HashMap<AppSettingHolder<MLRemoteTranslateSetting>, MLRemoteTranslator>();

    private MLRemoteTranslator(MLApplication application, MLRemoteTranslateSetting setting) {
        this.application = application;
        this.setting = setting;
        if (application != null) {
            SmartLog.i(LOG, "MLRemoteTranslator init ok, app=" + application.getAppName());
        }
    }

    /**
     * get instance of MLRemoteTranslator.
     *
     * @param application MLApplication.
     * @param setting Remote translate settings.
     * @return MLRemoteTranslator
     */
    public static synchronized MLRemoteTranslator getInstance(MLApplication application,
                                                              MLRemoteTranslateSetting setting) {
        // application is dereferenced here, so a null application throws NullPointerException
        // before the constructor's null check can matter.
        AppSettingHolder<MLRemoteTranslateSetting> holder = AppSettingHolder.create(application.getUniqueKey(),
                setting);
        // A holder equal to an earlier one returns the cached translator, so repeated calls with
        // equal settings share one instance and its setting.
        MLRemoteTranslator translator = translatorCache.get(holder);
        if (translator == null) {
            translator = new MLRemoteTranslator(application, setting);
            translatorCache.put(holder, translator);
        }
        return translator;
    }

    /**
     * translate full text by remote service asynchronously.
     *
     * @param content String
     * @return Asynchronous task.
     */
    @KeepOriginal
    public Task<String> asyncTranslate(String content) {
        // The translation runs inside TranslateTask.call; this method returns the Task without
        // waiting for the result.
        return Tasks.callInBackground(new TranslateTask(this, content));
    }

    /**
     * Entry point used by {@link TranslateTask}.
     */
    public static String translate(MLRemoteTranslator translator, String content) throws MLException {
        // Static bridge that lets TranslateTask, a separate class, reach the private
        // translateText.
        return translator.translateText(content);
    }

    /**
     * translate full text by remote service synchronously.
     *
     * @param content String
     * @return response ML_Translated_Text.
     * @throws MLException if the translation fails.
     */
    @KeepOriginal
    public String syncTranslate(String content) throws MLException {
        // Any exception, including MLException from translateText, is passed through
        // ExceptionUtils.getMlException, so callers only see MLException.
        try {
            return translateText(content);
        } catch (Exception e) {
            throw ExceptionUtils.getMlException(e);
        }
    }

    /**
     * stop remote translator. Nothing is held here, so this does nothing.
     */
    @KeepOriginal
    public void stop() {

    }

    /**
     * callable get translated text remotely.
     *
     * @param text translate input
     * @return translated text
     * @throws MLException
     */
    private String translateText(String text) throws MLException {
        // Language codes come from the setting fixed when the translator was created, not from
        // each call.
        String sourceLangCode = setting.getSourceLangCode();
        String targetLangCode = setting.getTargetLangCode();

        Bundle bundle = new Bundle();
        bundle.putString("sourceLanguage", sourceLangCode);
        bundle.putString("destLanguage", targetLangCode);
        // charNum is the input length in UTF-16 chars; a null text throws NullPointerException
        // here.
        bundle.putInt("charNum", text.length());
        // Opens the TranslateEvent record that later stages add to and that either reportError or
        // the success branch of parseResponse finally reports.
        EventReporter.getInstance().start("TranslateEvent");
        EventReporter.getInstance().record("TranslateEvent", 0, bundle);

        // Wraps the input as a one-element list; requestTranslation checks and reads only element
        // 0.
        List<String> texts = Arrays.asList(new String[]{text});
        List<TranslationItem> results = requestTranslation(new MLTranslateRequest(sourceLangCode, targetLangCode,
                texts));
        // A null or empty result list, such as a successful response with no results, yields an
        // empty string rather than an exception.
        if (results != null && !results.isEmpty()) {
            return results.get(0).getText();
        }
        return "";
    }

    /**
     * parse translate remote response
     *
     * @param response Response
     * @return translated items
     */
    private List<TranslationItem> parseResponse(Response<String> response) throws MLException {
        List<TranslationItem> results = new ArrayList<>();
        // response.body() is the raw JSON string; Gson returns null for a null or empty body,
        // which becomes code 3 below, while malformed JSON throws JsonSyntaxException out of this
        // method.
        RemoteTranslateResponse restResponse = new Gson().fromJson(response.body(),
                RemoteTranslateResponse.class);
        if (restResponse == null) {
            throw new MLException("Service return null.", 3);
        }
        String retCode = restResponse.getRetCode();
        EventReporter.getInstance().record("TranslateEvent", 3, new Bundle());
        // Non-zero return codes report the failure events first, then fall through to the code
        // mapping below, which throws.
        if (!"0".equals(retCode)) {
            reportError(retCode, new Bundle());
        }
        // Return code "0" is success: the success stages are recorded and the event reported even
        // if data or results are missing, which then yields an empty list.
        if ("0".equals(retCode)) {
            RemoteTranslatedResultData body = restResponse.getData();
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", true);
            EventReporter.getInstance().record("TranslateEvent", 2, new Bundle());
            EventReporter.getInstance().record("TranslateEvent", 3, new Bundle());
            EventReporter.getInstance().record("TranslateEvent", 4, bundle);
            EventReporter.getInstance().report("TranslateEvent");
            if (body == null) {
                return results;
            }
            List<RemoteTranslateResult> transResults = body.getResults();
            if (transResults == null || transResults.isEmpty()) {
                return results;
            }
            // Null entries are skipped, so the list can be shorter than transResults; each item
            // takes the target code, source text and source code in that argument order.
            for (RemoteTranslateResult translateResult : transResults) {
                if (translateResult != null) {
                    String sourceText = translateResult.getSourceText();
                    String sourceLangCode = translateResult.getSourceLangCode();
                    String targetLangCode = translateResult.getTargetLangCode();
                    results.add(new TranslationItem(targetLangCode, sourceText,
                            sourceLangCode));
                }
            }
            return results;
        }
        // Known return codes map to fixed messages and error codes: for example "2012" becomes
        // code 4, each of "4003", "4005", "4006" and "4007" becomes code 9, and any unlisted code
        // becomes 2.
        if ("2001".equals(retCode)) {
            throw new MLException("Identity authentication required.", 15);
        }
        if ("2002".equals(retCode)) {
            throw new MLException("Incorrect parameter. This exception is irrelevant to services.",
                    5);
        }
        if ("2012".equals(retCode)) {
            throw new MLException("Language is not supported.",
                    4);
        }
        if ("4003".equals(retCode)) {
            throw new MLException("The character number of translated and detected has reached the "
                    + "upper limit.", 9);
        }
        if ("4005".equals(retCode)) {
            throw new MLException("the project has been out of credit and grace period is over",
                    9);
        }
        if ("4006".equals(retCode)) {
            throw new MLException("please subscribe package first on https://developer.example",
                    9);
        }
        if ("4007".equals(retCode)) {
            throw new MLException("the free quota has been used up,please upgrade package on https://developer.example",
                    9);
        }
        throw new MLException("Internal error.", 2);
    }

    private List<TranslationItem> requestTranslation(MLTranslateRequest request) throws MLException {

        // Records stage 1 before any check, so it is recorded even when the length or header
        // checks below throw.
        EventReporter.getInstance().record("TranslateEvent", 1, new Bundle());
        String text = request.getTexts().get(0);
        // Counts UTF-16 chars of the first text only: 5000 passes, while 5001 reports error "4"
        // and throws code 5.
        if (text.length() > 5000) {
            Bundle report = new Bundle();
            int errCode = 4;
            reportError(String.valueOf(errCode), report);
            throw new MLException("source text is too long.", 5);
        }
        // Candidate service URLs come from GrsUtils for the application context; having none ends
        // the call with code 11 before any request.
        List<String> urls = GrsUtils.addHttpsHeaders(GrsUtils.getUrls(MLApplication.getInstance().getAppContext(),
                false));
        if (urls == null || urls.isEmpty()) {
            throw new MLException("Operation failed because the system was not ready.",
                    11);
        }

        RequestHeaders.Builder builder = new RequestHeaders.Builder();
        RequestHeaders apiRequest = builder.build();
        Map<String, String> headers = apiRequest.getHeaders();
        // validateHeaders returns true when a required header is missing, so true here aborts with
        // code 2.
        if (validateHeaders(headers)) {
            throw new MLException("Internal error.", 2);
        }
        // Runs before serialization so an "auto" source is sent as an empty code; only the request
        // changes, not the setting.
        clearAutoSource(request);
        String content = serializeRequest(request);
        boolean success = false;
        List<TranslationItem> result = null;
        Response<String> restResponse = null;
        // Try each service address until one answers with HTTP 200.
        for (String url : urls) {
            try {
                // Each address gets a fresh client; an IOException is logged and the next URL
                // tried, while an MLException from parseResponse leaves the loop at once.
                translateService = RestClientProvider.getInstance().buildClient(url).create(TranslateApi.class);
                restResponse = translateService.translate("v1/translation/language/translate", headers,
                        content).execute();
                // Any non-200 status, including 401, moves on to the next URL; restResponse keeps
                // the last response received.
                if (restResponse != null && restResponse.raw().code() == 200) {
                    success = true;
                } else {
                    success = false;
                }
                if (success) {
                    result = parseResponse(restResponse);
                    break;
                }
            } catch (IOException exception) {
                SmartLog.e(LOG, "Error===>" + exception.getMessage());
            }
        }
        if (success) {
            return result;
        }
        // Once every URL has failed, only the last response received decides the error: a 401
        // whose error body has retCode "001001" gives code 19, any other 401 gives 15, and no
        // response or another status gives 3.
        if (restResponse == null || restResponse.raw().code() != 401) {
            throw new MLException("Failed to remote translator.", 3);
        } else {
            if (isTokenInvalid(restResponse.errorBody())) {
                throw new MLException("Token is invalid or expired.",
                        19);
            } else {
                throw new MLException("Identity authentication required.",
                        15);
            }
        }
    }

    private void clearAutoSource(MLTranslateRequest request) {
        // The comparison ignores case, so "AUTO" is cleared as well.
        if ("auto".equalsIgnoreCase(setting.getSourceLangCode())) {
            request.setSourceLangCode("");
        }
    }

    /**
     * Shared failure path for both service return codes and the local length check: adds
     * result=false and errMsg, records stages 5, 2 and 4, then sends the event.
     */
    private void reportError(String errMsg, Bundle bundle) {
        bundle.putBoolean("result", false);
        bundle.putString("errMsg", errMsg);
        EventReporter.getInstance().record("TranslateEvent", 5, bundle);
        EventReporter.getInstance().record("TranslateEvent", 2, new Bundle());
        EventReporter.getInstance().record("TranslateEvent", 4, bundle);
        EventReporter.getInstance().report("TranslateEvent");
    }

    /**
     * Returns true on failure and false only when appId, a bearer token and X-Package-Name are all
     * non-empty; checking stops at the first missing value, which is logged.
     */
    private boolean validateHeaders(Map<String, String> headers) {
        String errMsg = null;
        String appId = headers.get("appId");
        if (appId != null && !appId.isEmpty()) {
            // Strips the "Bearer " prefix to test the bare token, so a header of just "Bearer "
            // counts as empty.
            String rawToken = headers.get("Authorization").replace("Bearer ", "");
            if (rawToken.isEmpty()) {
                errMsg = "header file api_key is empty";
            } else {
                String packageName = headers.get("X-Package-Name");
                if (packageName == null || packageName.isEmpty()) {
                    errMsg = "header file package_name is empty";
                } else {
                    return false;
                }
            }
        } else {
            errMsg = "header app_id is empty";
        }
        SmartLog.e(LOG, errMsg);
        return true;
    }

    /**
     * Reads the 401 error body once; a null or empty body, or a read or JSON failure, counts as
     * not invalid, so the caller falls back to code 15.
     */
    private boolean isTokenInvalid(ResponseBody errorBody) {
        if (errorBody == null) {
            return false;
        }
        String errStr = "";
        try {
            errStr = errorBody.string();
        } catch (IOException ex) {
            SmartLog.e(LOG, "IO Exception:" + ex.getMessage());
            return false;
        }
        if (TextUtils.isEmpty(errStr)) {
            return false;
        }
        try {
            RestErrorResponse errorResponse = new Gson().fromJson(errStr, RestErrorResponse.class);
            return "001001".equals(errorResponse.getRetCode());
        } catch (JsonSyntaxException ex) {
            SmartLog.e(LOG, "JsonSyntaxException:" + ex.getMessage());
            return false;
        }
    }

    /**
     * Gson serializes the request's fields as they stand after clearAutoSource.
     */
    private String serializeRequest(MLTranslateRequest request) {
        return new Gson().toJson(request);
    }
}
