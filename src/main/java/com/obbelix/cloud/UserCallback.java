/*
 * Receives the result of a login: the logged-in user, or an error.
 */
package com.obbelix.cloud;

public abstract class UserCallback {
    public abstract void onSuccess(CloudUser user);
    public abstract void onFailure(CloudError error);
}
