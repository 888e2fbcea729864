/*
 * Delivers the response body as trimmed text, using an empty string when there is no entity.
 */
package com.dralatro.bbs.http;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class StringHttpResponseHandler extends AbsHttpResponseHandler<String> {

    public StringHttpResponseHandler() {
        this(false);
    }

    public StringHttpResponseHandler(boolean useSynchronousMode) {
        super(useSynchronousMode);
    }

    @Override
    public String parseResponse(HttpEntity entity) throws rbHttpException {
        String responseBody = "";
        if (entity != null) {
            try {
                // No charset argument, so EntityUtils uses the entity's declared charset or falls
                // back to ISO-8859-1; read failures become RESPONSEDATA_ERROR.
                responseBody = EntityUtils.toString(entity);
            } catch (Exception e) {
                e.printStackTrace();
                throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, e);
            }
        }
        return responseBody.trim();
    }

}
