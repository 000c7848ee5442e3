/*
 * Receives the result of a save: the updated object, or an error.
 */
package com.obbelix.cloud;

public abstract class ObjectCallback {
    public abstract void onSuccess(CloudObject obj);
    public abstract void onFailure(CloudError error);
}
