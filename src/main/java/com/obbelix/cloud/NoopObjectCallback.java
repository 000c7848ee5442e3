/*
 * Object callback that ignores both outcomes; TimedEvent uses it, so a finished event's save
 * result is dropped.
 */
package com.obbelix.cloud;

class NoopObjectCallback extends ObjectCallback {
    final TimedEvent session;

    NoopObjectCallback(TimedEvent session) {
        super();
        this.session = session;
    }

    @Override
    public void onSuccess(CloudObject me) {

    }

    @Override
    public void onFailure(CloudError error) {

    }
}
