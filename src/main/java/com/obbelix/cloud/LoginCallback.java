/*
 * Turns a login response into a UserCallback outcome and merges a successful body into the user.
 */
package com.obbelix.cloud;

import com.alibaba.fastjson.JSONObject;

class LoginCallback implements Callback {
    final CloudUser user;

    final UserCallback callback;

    LoginCallback(CloudUser user, UserCallback callback) {
        this.user = user;
        this.callback = callback;
    }
    @Override
    public void onResponse(String response) {
        JSONObject data = JSONObject.parseObject(response);
        // A missing errCode or an errCode of 0 counts as success, unlike in SaveCallback.
        if (!data.containsKey("errCode") || data.getIntValue("errCode") == 0) {
            // The pending fields were already sent, so they are dropped before the server state is
            // merged.
            user.data.clear();

            user.applyJSON(data);

            if (callback != null) {
                callback.onSuccess(user);
            }
        } else {
            if (callback != null) {
                callback.onFailure(new CloudError(data));
            }
        }
    }

    @Override
    public void onError(CloudError error) {
        if (callback != null) {
            // Any transport error is reported as CONNECTION_FAILED, and the given error is not
            // passed on.
            callback.onFailure(CloudError.CONNECTION_FAILED);
        }
    }
}
