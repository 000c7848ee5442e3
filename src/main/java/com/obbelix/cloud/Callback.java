/*
 * Receives the outcome of one request: the response text, or an error.
 */
package com.obbelix.cloud;

public interface Callback {
    void onResponse(String response);

    void onError(CloudError error);
}
