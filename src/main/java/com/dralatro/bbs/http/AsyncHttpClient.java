/*
 * Builds each GET or POST as a Request, which is run on the caller's thread or on the pool.
 * Request.run opens an HttpURLConnection and, for a POST, writes the RequestParams body. It then
 * wraps the status, headers and body stream in an Apache BasicHttpResponse and hands that to the
 * handler. The RequestHandle holds the same Request, so cancel(true) on another thread can
 * disconnect the live connection. That cross-thread access is why mConn and mAborted are volatile.
 */
package com.dralatro.bbs.http;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Sends GET and POST requests and drives a response handler: start, then the response or a
 * failure, then finish. A handler in synchronous mode runs on the calling thread, so its
 * callbacks have run when get or post returns; any other handler runs on a pool thread. Every
 * failure reaches the handler as an rbHttpException.
 */
public class AsyncHttpClient {

    /**
     * Used as both the connect and the read timeout; a stall this long throws
     * SocketTimeoutException, which toHttpException maps to TIMEOUT_ERROR.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    /**
     * A cached pool starts a new thread whenever all threads are busy, so concurrent requests do
     * not wait for each other.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();

    /**
     * The context is not used; it is kept for callers that pass their own.
     */
    public RequestHandle get(Context context, String url, ResponseHandlerInterface handler) {
        // Null params make run() skip the request body and its Content-Type.
        return send(new Request("GET", url, null, handler));
    }

    public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface handler) {
        // A POST always gets a params object, so run() always writes a body; empty params give a
        // zero-byte form-encoded body.
        return send(new Request("POST", url, params == null ? new RequestParams() : params, handler));
    }

    private RequestHandle send(Request request) {
        // The FutureTask gives RequestHandle isDone and cancel; the task's result is always null.
        FutureTask<Void> task = new FutureTask<Void>(request, null);
        if (request.mHandler.getUseSynchronousMode()) {
            // The task runs here, so the returned handle already reports finished.
            task.run();
        } else {
            mThreadPool.execute(task);
        }
        // The handle shares the Request so that cancel(true) can reach abort().
        return new RequestHandle(task, request);
    }

    /**
     * Network errors get the code of their kind; anything else is UNKNOWN_ERROR.
     */
    static rbHttpException toHttpException(Exception e) {
        // An exception that already has a code keeps it.
        if (e instanceof rbHttpException) {
            return (rbHttpException) e;
        } else if (e instanceof SocketTimeoutException) {
            return new rbHttpException(rbHttpException.TIMEOUT_ERROR, e);
        } else if (e instanceof UnknownHostException) {
            return new rbHttpException(rbHttpException.UNKNOWNHOST_ERROR, e);
        } else if (e instanceof ConnectException) {
            return new rbHttpException(rbHttpException.CONNECT_ERROR, e);
        } else if (e instanceof java.io.IOException) {
            return new rbHttpException(rbHttpException.NETWORK_ERROR, e);
        }
        return new rbHttpException(rbHttpException.UNKNOWN_ERROR, e);
    }

    static class Request implements Runnable {
        private final String mMethod;
        private final String mUrl;
        private final RequestParams mParams;
        final ResponseHandlerInterface mHandler;
        private volatile HttpURLConnection mConn;
        private volatile boolean mAborted;

        Request(String method, String url, RequestParams params, ResponseHandlerInterface handler) {
            mMethod = method;
            mUrl = url;
            mParams = params;
            mHandler = handler;
        }

        /**
         * Closes the connection, so a read blocked in run() ends.
         */
        void abort() {
            // The flag is set before disconnecting, so the exception that the disconnect causes in
            // run() is reported as a cancel, not a failure.
            mAborted = true;
            HttpURLConnection conn = mConn;
            if (conn != null) {
                conn.disconnect();
            }
        }

        private boolean isCancelled() {
            // An interrupt from FutureTask.cancel(true) also counts as a cancel.
            return mAborted || Thread.currentThread().isInterrupted();
        }

        @Override
        public void run() {
            mHandler.sendStartMessage();
            try {
                // URI.create throws IllegalArgumentException on a malformed url; the catch below
                // reports it as UNKNOWN_ERROR.
                mHandler.setRequestURI(URI.create(mUrl));
                HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                // The connection is published before connecting, so abort() can also end a blocked
                // connect or body write.
                mConn = conn;
                conn.setConnectTimeout(DEFAULT_TIMEOUT);
                conn.setReadTimeout(DEFAULT_TIMEOUT);
                conn.setRequestMethod(mMethod);
                if (mParams != null) {
                    // getContentType ignores the boundary when there is no file part.
                    String boundary = "----bbs" + Long.toHexString(System.nanoTime());
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", mParams.getContentType(boundary));
                    OutputStream out = conn.getOutputStream();
                    try {
                        mParams.writeTo(out, boundary);
                    } finally {
                        // Closing the stream completes the body; this must happen before
                        // getResponseCode waits for the reply.
                        out.close();
                    }
                }
                int code = conn.getResponseCode();
                // This is checked after the blocking call, so an abort during the wait ends as a
                // cancel.
                if (isCancelled()) {
                    mHandler.sendCancelMessage();
                    return;
                }
                String reason = conn.getResponseMessage();
                // A null reason phrase is passed on as "".
                StatusLine status = new BasicStatusLine(HttpVersion.HTTP_1_1, code, reason == null ? "" : reason);
                BasicHttpResponse response = new BasicHttpResponse(status);
                for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                    // HttpURLConnection files the status line under a null key; it is skipped so
                    // that only real headers are copied.
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            response.addHeader(field.getKey(), value);
                        }
                    }
                }
                // getInputStream throws for codes of 400 and up, so their body comes from
                // getErrorStream. That stream may be null, and then the response has no entity.
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (in != null) {
                    // getContentLength gives -1 when the length is unknown, and the entity treats
                    // -1 as an unknown length.
                    InputStreamEntity entity = new InputStreamEntity(in, conn.getContentLength());
                    entity.setContentType(conn.getContentType());
                    response.setEntity(entity);
                }
                mHandler.setStatusLine(status);
                mHandler.setResponseHeaders(response.getAllHeaders());
                // The body stream belongs to the connection, which the finally block disconnects,
                // so the handler must read the body within this call.
                mHandler.sendResponseMessage(response);
            } catch (Exception e) {
                // This is checked first, so exceptions caused by abort or an interrupt reach the
                // handler as a cancel.
                if (isCancelled()) {
                    mHandler.sendCancelMessage();
                } else {
                    mHandler.sendFailureMessage(toHttpException(e));
                }
            } finally {
                // This reads the field because the local conn is out of scope; the field is null
                // if openConnection failed.
                HttpURLConnection conn = mConn;
                if (conn != null) {
                    conn.disconnect();
                }
                // This also runs after the early return on cancel, so finish follows the response,
                // the cancel or the failure.
                mHandler.sendFinishMessage();
            }
        }
    }
}
