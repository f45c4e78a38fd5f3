/*
 * Runs each request of the base client on a cached thread pool, so execute returns at once and the
 * callback runs on a pool thread, not the caller's.
 */
package com.dranoto.smartlife.sdk.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous Http Client using thread-pool.
 */
public final class AsyncHttpClient extends BaseHttpClient {
    private static AsyncHttpClient instance = null;
    /**
     * Cached pool: a new thread is made whenever none is idle, so concurrent requests are not
     * queued.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static AsyncHttpClient getInstance() {
        if (instance == null) {
            instance = new AsyncHttpClient();
        }
        return instance;
    }

    private AsyncHttpClient() {
    }

    @Override
    public final void execute(final String url, byte[] body, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                AsyncHttpClient.super.execute(url, body, callback);
            }
        });
    }
}
