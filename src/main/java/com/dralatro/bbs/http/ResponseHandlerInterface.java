/*
 * Contract between the code that performs a request and a response handler. The caller records
 * request and response metadata through the setters, reports lifecycle events through the send
 * methods, and passes the raw HttpResponse to sendResponseMessage for parsing. Whether events are
 * delivered immediately or queued is set through setUseSynchronousMode.
 */
package com.dralatro.bbs.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public interface ResponseHandlerInterface {

    public abstract URI getRequestURI();
    public abstract Header[] getRequestHeaders();

    public abstract void setRequestURI(URI requestURI);
    public abstract void setRequestHeaders(Header[] requestHeaders);

    public abstract void setUseSynchronousMode(boolean useSynchronousMode);
    public abstract boolean getUseSynchronousMode();

    public void setStatusLine(StatusLine status);
    public StatusLine getStatusLine();

    public void setResponseHeaders(Header[] responseHeaders);
    public Header[] getResponesHeaders();

    public abstract void sendProgressMessage(long downloadedBytes, long totalBytes);

    public abstract void sendSuccessMessage(Object responseBody);

    public abstract void sendFailureMessage(Throwable e);

    public abstract void sendStartMessage();

    public abstract void sendFinishMessage();

    public abstract void sendRetryMessage(int retryNo);

    public abstract void sendCancelMessage();

    public abstract void sendResponseMessage(HttpResponse response) throws IOException;

}
