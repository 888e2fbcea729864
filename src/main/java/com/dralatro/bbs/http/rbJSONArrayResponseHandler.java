/*
 * Reads the body as UTF-8 JSON and succeeds only when it parses to a JSONArray; every other
 * outcome becomes a RESPONSEDATA_ERROR failure.
 */
package com.dralatro.bbs.http;

import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class rbJSONArrayResponseHandler extends AbsHttpResponseHandler<JSONArray> {

    public rbJSONArrayResponseHandler() {
        this(false);
    }

    public rbJSONArrayResponseHandler(boolean useSynchronousMode) {
        super(useSynchronousMode);
    }

    /**
     * Returns a JSONObject, a JSONArray, another JSON value, or the raw string. Text starting with
     * a brace or bracket goes through JSONTokener, and anything else is tried as an array.
     */
    protected Object parseJson(String responseBody) throws JSONException {
        String s = responseBody.trim();
        Object result = null;
        if (TextUtils.isEmpty(s)) {
            // Example: an empty body yields an empty JSONObject, which parseResponse then rejects
            // with the message "{}".
            result = new JSONObject();
        } else if (s.startsWith("{") || s.startsWith("[")) {
            result = new JSONTokener(s).nextValue();
        } else {
            try {
                result = new JSONArray(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // JSONObject.NULL also equals null, so a failed parse returns the raw text
        return JSONObject.NULL.equals(result) ? s : result;
    }

    @Override
    public JSONArray parseResponse(HttpEntity entity) throws rbHttpException {
        if (entity == null) {
            throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, "response entity is null");
        }

        Object json = null;

        try {
            String responseBody = EntityUtils.toString(entity, "UTF-8").trim();

            // 解析
            json = parseJson(responseBody);

        } catch (Exception e) {
            // Read failures and JSON syntax errors both map to RESPONSEDATA_ERROR, with the cause
            // attached.
            throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, e);
        }

        // 判断返回类型
        if (!(json instanceof JSONArray)) {
            // The message is the parsed value's text; e.g. a body of {"a":1} fails with the
            // message {"a":1}.
            throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, json.toString());
        }

        return (JSONArray) json;
    }

}
