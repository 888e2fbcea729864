/*
 * Decodes a response body into a Bitmap. By default a response is accepted only when its
 * normalised Content-Type equals one of the listed image types.
 */
package com.dralatro.bbs.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.apache.http.HttpEntity;

public class rbImageResponseHandler extends AbsHttpResponseHandler<Bitmap> {

    public rbImageResponseHandler() {
        this(false);
    }

    public rbImageResponseHandler(boolean useSynchronousMode) {
        super(useSynchronousMode);

        // The String[] constructor runs this constructor first and then replaces the list
        // wholesale.
        mAllowedContentTypes = new String[] {
                "image/*",
                "image/jpeg",
                "image/jpg",
                "image/png",
                "image/gif",
        };
    }

    public rbImageResponseHandler(String[] allowedContentTypes) {
        this();
        mAllowedContentTypes = allowedContentTypes;
    }

    @Override
    public Bitmap parseResponse(HttpEntity entity) throws rbHttpException {
        try {
            InputStream is = entity.getContent();
            // decodeStream returns null for data it cannot decode, and that null is delivered as a
            // success; releasing the stream is left to consumeContent in sendResponseMessage.
            return BitmapFactory.decodeStream(is);
        } catch (Throwable e) {
            e.printStackTrace();
            // Any throwable, including OutOfMemoryError, becomes an rbHttpException with the
            // default UNKNOWN_ERROR code.
            throw new rbHttpException(e);
        }
    }

}
