package com.dralatro.bbs.http;

import java.util.concurrent.Future;

/**
 * A request sent by AsyncHttpClient. Cancelling with interrupt stops the thread that runs it and
 * closes its connection.
 */
public class RequestHandle {

    private final Future<?> mFuture;
    private final AsyncHttpClient.Request mRequest;

    RequestHandle(Future<?> future, AsyncHttpClient.Request request) {
        mFuture = future;
        mRequest = request;
    }

    public boolean isFinished() {
        return mFuture.isDone();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean ret = mFuture.cancel(mayInterruptIfRunning);
        if (mayInterruptIfRunning) {
            mRequest.abort();
        }
        return ret;
    }
}
