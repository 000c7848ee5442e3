/*
 * Turns a save response into an ObjectCallback outcome and merges a successful body into the saved
 * object.
 */
package com.obbelix.cloud;

import com.alibaba.fastjson.JSONObject;

class SaveCallback implements Callback {
    final CloudObject target;

    final ObjectCallback callback;

    SaveCallback(CloudObject target, ObjectCallback callback) {
        this.target = target;
        this.callback = callback;
    }
    @Override
    public void onResponse(String response) {
        JSONObject data = JSONObject.parseObject(response);
        // Any errCode key, even 0, is treated as a failure.
        if (data.containsKey("errCode")) {
            if (callback != null) {
                callback.onFailure(new CloudError(data));
            }
        } else {
            // The sent changes are done, so data is emptied before the response is applied and
            // later puts start fresh.
            target.data.clear();

            target.applyJSON(data);

            if (callback != null) {
                callback.onSuccess(target);
            }
        }
    }

    @Override
    public void onError(CloudError error) {
        if (callback != null) {
            callback.onFailure(CloudError.CONNECTION_FAILED);
        }
    }
}
