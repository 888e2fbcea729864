/*
 * Turns an HTTP response body into a JSONObject, and raises rbHttpException when the body is
 * missing, is not a JSON object, or carries a non-zero "errno". parseResponse reads the entity as
 * UTF-8 and hands the text to parseJson, then checks the result's type and its error fields.
 */
package com.dralatro.bbs.http;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class rbJSONObjectResponseHandler extends AbsHttpResponseHandler<JSONObject> {

    public rbJSONObjectResponseHandler() {
        this(false);
    }

    public rbJSONObjectResponseHandler(boolean sync) {
        super(sync);
    }

    /**
     * Returns a JSONObject, a JSONArray or other JSON value, or the trimmed text itself. Empty
     * text becomes an empty JSONObject. Text that starts with neither brace nor bracket is tried
     * as a JSONObject, and on failure the result stays null. Because JSONObject.NULL.equals(null)
     * is true, that failure returns the text. For example, "null" throws in the constructor and
     * comes back as the string "null".
     */
    protected Object parseJson(String response) throws JSONException {
        Object result = null;
        response = response.trim();
        if (TextUtils.isEmpty(response)) {
            result = new JSONObject();
        } else {
            if (!response.startsWith("{") && !response.startsWith("[")) {
                try {
                    result = new JSONObject(response);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                result = new JSONTokener(response).nextValue();
            }
        }

        if (JSONObject.NULL.equals(result))
            return response;
        else
            return result;
    }

    @Override
    public JSONObject parseResponse(HttpEntity entity) throws rbHttpException {

        if (null == entity) {
            throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, "response entity is null");
        }
        Object result = null;
        try {
            String response = EntityUtils.toString(entity, "UTF-8").trim();
            result = parseJson(response);
        } catch (Exception e) {
            throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, e);
        }
        // A JSONArray or a returned string is rejected here, and its text becomes the exception
        // message.
        if (!(result instanceof JSONObject)) {
            throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, result.toString());
        }
        JSONObject jobj = (JSONObject) result;

        // A missing "errno" reads as 0, meaning success. "errmsg" is URL-decoded, so "bad%20key"
        // becomes "bad key".
        final int errno = jobj.optInt("errno", 0);
        String errmsg = "";
        try {
            errmsg = URLDecoder.decode(jobj.optString("errmsg", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (errno != 0) {
            throw new rbHttpException(errno, errmsg);
        }

        return jobj;
    }

}
