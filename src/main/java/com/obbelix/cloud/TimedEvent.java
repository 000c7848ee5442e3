/*
 * Record that notes its start in seconds and the device id, and on finish saves the elapsed
 * seconds.
 */
package com.obbelix.cloud;

public class TimedEvent extends CloudObject {
    protected long startTime, duration;
    public TimedEvent(String name) {
        super(name);
        startTime = System.currentTimeMillis() / 1000;
        // super.put here is CloudObject's overriding put, so these fields also go into data.
        super.put("start", startTime);
        super.put("user", CloudClient.getDeviceId());
    }
    public void computeDuration() {
        // Counts whole seconds: a start at 100 and a current time of 164.9 s gives 164 − 100 = 64.
        duration = System.currentTimeMillis() / 1000 - startTime;
    }

    public void finish() {
        computeDuration();
        put("duration", duration);
        save(new NoopObjectCallback(this));
    }
}
