/*
 * Turns an Apache HttpResponse into typed callbacks. sendResponseMessage checks the status code
 * and the optional Content-Type allow-list, hands the entity to the subclass's parseResponse, and
 * reports the outcome through the send*Message methods. Each send method wraps its arguments in an
 * Object[] inside a Message. In synchronous mode sendMessage dispatches that Message at once on
 * the calling thread; otherwise it goes through an Android Handler. handleMessage then unpacks the
 * Message and calls the matching on* hook. The request URI, request headers, status line and
 * response headers are plain stored fields that callers set and read.
 */
package com.dralatro.bbs.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

public abstract class AbsHttpResponseHandler<T> implements ResponseHandlerInterface {

    private static final String LOG_TAG = "AbsHttpResponseHandler";

    /**
     * Message.what codes. handleMessage switches on these, and each send method pairs one code
     * with the Object[] layout that handleMessage expects for it.
     */
    protected static final int SUCCESS_MESSAGE = 0;
    protected static final int FAILURE_MESSAGE = 1;
    protected static final int START_MESSAGE = 2;
    protected static final int FINISH_MESSAGE = 3;
    protected static final int PROGRESS_MESSAGE = 4;
    protected static final int RETRY_MESSAGE = 5;
    protected static final int CANCEL_MESSAGE = 6;

    /**
     * Created only when asynchronous mode is set; while it is null, obtainMessage falls back to
     * Message.obtain.
     */
    private Handler handler;
    private boolean isSync = false;
    private URI requestURI = null;
    private Header[] requestHeaders = null;

    private StatusLine statusLine = null;
    private Header[] responseHeaders = null;
    /**
     * Compared as lower-case media types without parameters; when null or empty,
     * sendResponseMessage skips the Content-Type check entirely.
     */
    protected String[] mAllowedContentTypes;

    public AbsHttpResponseHandler() {
        this(false);
    }

    public AbsHttpResponseHandler(boolean useSynchronousMode) {
        setUseSynchronousMode(useSynchronousMode);
    }

    @Override
    public URI getRequestURI() {
        return requestURI;
    }

    @Override
    public Header[] getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public void setRequestURI(URI requestURI) {
        this.requestURI = requestURI;
    }

    @Override
    public void setRequestHeaders(Header[] requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    @Override
    public void setUseSynchronousMode(boolean useSynchronousMode) {
        // The Handler is created at most once: switching back to asynchronous mode reuses it, and
        // switching to synchronous mode keeps it, but sendMessage then bypasses it.
        this.isSync = useSynchronousMode;
        if (!isSync && handler == null) {
            // Handler() binds to the Looper of the thread running this call, so asynchronous
            // callbacks run on that thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    AbsHttpResponseHandler.this.handleMessage(msg);
                }
            };
            // With a null runnable nothing is posted; the call only prepares and runs a Looper
            // when the current thread has none.
            postRunnable(null);
        }
    }

    @Override
    public boolean getUseSynchronousMode() {
        return isSync;
    }

    @Override
    public StatusLine getStatusLine() {
        return statusLine;
    }

    @Override
    public Header[] getResponesHeaders() {
        return responseHeaders;
    }

    @Override
    public void setStatusLine(StatusLine status) {
        statusLine = status;
    }

    @Override
    public void setResponseHeaders(Header[] responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /**
     * Default just logs. The percentage uses integer division, e.g. 512 of 2048 gives 25%; a total
     * of 0 or -1 (unknown length) shows -1.
     */
    public void onProgress(long downloaded, long total) {
        Log.v(LOG_TAG,
                String.format("Progress %d from %d (%d%%)", downloaded, total, total > 0 ? (downloaded * 100) / total : -1));
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable error) {
    }

    public void onRetry(int retryNo) {
        Log.d(LOG_TAG, String.format("Request retry no. %d", retryNo));
    }

    public void onCancel() {
        Log.d(LOG_TAG, "Request got cancelled");
    }

    /**
     * rbFileResponseHandler replaces a finished download with this hook's result. The default
     * hands back what it was given.
     */
    public T upZipUpdateMD5(T t) {
        return t;
    }

    @Override
    public final void sendProgressMessage(long downloadedBytes, long totalBytes) {
        // Progress travels as two Long objects, the exact layout the PROGRESS_MESSAGE branch
        // unboxes.
        sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[] {
                Long.valueOf(downloadedBytes), Long
                .valueOf(totalBytes)
        }));
    }

    @Override
    public final void sendSuccessMessage(Object responseBody) {
        sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[] { responseBody }));
    }

    @Override
    public final void sendFailureMessage(Throwable e) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e }));
    }

    @Override
    public final void sendStartMessage() {
        sendMessage(obtainMessage(START_MESSAGE, null));
    }

    @Override
    public final void sendFinishMessage() {
        sendMessage(obtainMessage(FINISH_MESSAGE, null));
    }

    @Override
    public void sendRetryMessage(int retryNo) {
        // retryNo is autoboxed to Integer; handleMessage needs exactly one element for this code.
        sendMessage(obtainMessage(RETRY_MESSAGE, new Object[] { retryNo }));
    }

    @Override
    public void sendCancelMessage() {
        sendMessage(obtainMessage(CANCEL_MESSAGE, null));
    }

    /**
     * Casts each payload back to the types the send methods packed. Only errors thrown by
     * onProgress are caught and logged here; exceptions from the other hooks reach the sending
     * thread in synchronous mode or the Handler's thread otherwise.
     */
    protected void handleMessage(Message msg) {
        Object[] response;

        switch (msg.what) {
            case SUCCESS_MESSAGE:
                response = (Object[]) msg.obj;
                if (response != null && response.length >= 1) {
                    onSuccess((T) response[0]);
                } else {
                    Log.e(LOG_TAG, "SUCCESS_MESSAGE didn't got enough params");
                }
                break;
            case FAILURE_MESSAGE:
                response = (Object[]) msg.obj;
                if (response != null && response.length >= 1) {
                    onFailure((Throwable) response[0]);
                } else {
                    Log.e(LOG_TAG, "FAILURE_MESSAGE didn't got enough params");
                }
                break;
            case START_MESSAGE:
                onStart();
                break;
            case FINISH_MESSAGE:
                onFinish();
                break;
            case PROGRESS_MESSAGE:
                response = (Object[]) msg.obj;
                if (response != null && response.length >= 2) {
                    try {
                        onProgress((Long) response[0], (Long) response[1]);
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "custom onProgress contains an error", t);
                    }
                } else {
                    Log.e(LOG_TAG, "PROGRESS_MESSAGE didn't got enough params");
                }
                break;
            case RETRY_MESSAGE:
                response = (Object[]) msg.obj;
                // Unlike the other payload checks, this one requires exactly one element, matching
                // what sendRetryMessage packs.
                if (response != null && response.length == 1) {
                    onRetry((Integer) response[0]);
                } else {
                    Log.e(LOG_TAG, "RETRY_MESSAGE didn't get enough params");
                }
                break;
            case CANCEL_MESSAGE:
                onCancel();
                break;
            default:
                break;
        }
    }

    /**
     * In synchronous mode the hook runs before this returns, on the sending thread. In
     * asynchronous mode a message sent from an interrupted thread is dropped, so no hook runs for
     * it.
     */
    protected void sendMessage(Message msg) {
        if (getUseSynchronousMode()) {
            handleMessage(msg);
        } else if (!Thread.currentThread().isInterrupted()) { // do not send messages if request has been cancelled
            handler.sendMessage(msg);
        }
    }

    protected void postRunnable(Runnable runnable) {
        // Looper.prepare and Looper.loop are paired only when this thread had no Looper; loop then
        // processes the posted runnable and blocks until the looper quits.
        boolean canLoop = Looper.myLooper() == null ? true : false;
        if (canLoop)
            Looper.prepare();
        if (runnable != null)
            handler.post(runnable);
        if (canLoop)
            Looper.loop();
    }

    /**
     * Uses the Handler's pool when one exists, so the message is targeted at it. Otherwise it
     * returns an untargeted pooled Message, which is enough for synchronous dispatch through
     * handleMessage.
     */
    protected Message obtainMessage(int responseMessageId, Object responseMessageData) {
        Message msg = null;
        if (handler != null) {
            msg = handler.obtainMessage(responseMessageId, responseMessageData);
        } else {
            msg = Message.obtain();
            msg.what = responseMessageId;
            msg.obj = responseMessageData;
        }
        return msg;
    }

    @Override
    public void sendResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();

        // status code error
        int statusCode = status.getStatusCode();
        // Any status of 300 or more, including 3xx, is treated as failure, and the raw HTTP status
        // becomes the exception code.
        if (statusCode >= 300) {

            // 取出服务器的reason
            String responseBody = null;
            if (entity != null) {
                try {
                    responseBody = EntityUtils.toString(entity, "UTF-8").trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Releases the entity's stream after the error body has been read.
                    entity.consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Falls back when reading failed or the trimmed body is blank; e.g. a 503 with an
            // empty body yields rbHttpException(503, reason phrase from the status line).
            if (TextUtils.isEmpty(responseBody)) {
                responseBody = status.getReasonPhrase();
            }

            // send failure message
            sendFailureMessage(new rbHttpException(statusCode, responseBody));
        } else {

            // 判断response是否不允许（即是否要过滤掉）
            if (mAllowedContentTypes != null && mAllowedContentTypes.length > 0) {

                // Only the first Content-Type header is examined.
                Header[] contentTypeHeaders = response.getHeaders("Content-Type");
                String contentType = null;
                if (contentTypeHeaders != null && contentTypeHeaders.length > 0) {
                    contentType = contentTypeHeaders[0].getValue();
                }

                if (TextUtils.isEmpty(contentType)) {
                    // Here the exception code is the HTTP status itself (below 300), whereas a
                    // type that is not in the list uses RESPONSEDATA_ERROR.
                    sendFailureMessage(new rbHttpException(status.getStatusCode(), "Response Content-Type is not found!"));

                    try {
                        entity.consumeContent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Parameters such as "; charset=UTF-8" are not part of the media type.
                contentType = contentType.split(";")[0].trim().toLowerCase();
                boolean allow = false;
                // Matching is an exact string comparison after normalising: "Image/PNG; charset=x"
                // becomes "image/png" and matches only an entry spelled "image/png".
                for (String anAllowedContentType : mAllowedContentTypes) {
                    if (contentType.equals(anAllowedContentType)) {
                        allow = true;
                    }
                }

                if (!allow) {
                    sendFailureMessage(new rbHttpException(rbHttpException.RESPONSEDATA_ERROR,
                            "Response Content-Type " + contentType + " is not allowed!"));

                    try {
                        entity.consumeContent();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            // send success message
            try {
                // An rbHttpException from parsing becomes a failure message instead of escaping
                // this method; other runtime exceptions from parseResponse still propagate.
                T ret = parseResponse(entity);
                sendSuccessMessage(ret);
            } catch (rbHttpException e) {
                sendFailureMessage(e);
            }

            // Releases whatever parseResponse left unread, e.g. bytes past a stopped copy loop.
            try {
                entity.consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the thread running sendResponseMessage, not the Handler thread; an rbHttpException
     * thrown here is delivered through onFailure.
     */
    public abstract T parseResponse(HttpEntity entity) throws rbHttpException;

}
