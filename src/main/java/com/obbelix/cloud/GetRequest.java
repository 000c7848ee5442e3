/*
 * Runnable that sends one request body with HttpUtil.post on a worker thread and reports the
 * result to its callback.
 */
package com.obbelix.cloud;

import com.obbelix.net.HttpUtil;

final class GetRequest implements Runnable {
    final String url, body;

    final Callback callback;

    GetRequest(String url, String body, Callback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    public void run() {
        String response = HttpUtil.post(url, CloudClient.headers, body);
        // A null response is reported as LOCAL_UNKNOWN.
        if (response == null) {
            callback.onError(CloudError.LOCAL_UNKNOWN);
        } else {
            callback.onResponse(response);
        }
    }
}
