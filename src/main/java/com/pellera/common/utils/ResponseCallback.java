/*
 * Either method runs once per request, on an OkHttp worker thread.
 */
package com.pellera.common.utils;

/** Result of an {@link OkHttpUtil} request: the response body, or the error that stopped it. */
public interface ResponseCallback {

    void onResponse(String res);

    void onFailure(Exception e);
}
