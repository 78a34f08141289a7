/*
 * Carries a failure description, either the HTTP status or the exception text, from HttpClient to
 * its listeners.
 */
package com.zensatra.common.net;

public class HttpClientError {
    public String messages;

    public HttpClientError(String messages) {
        this.messages = messages;
    }
}
