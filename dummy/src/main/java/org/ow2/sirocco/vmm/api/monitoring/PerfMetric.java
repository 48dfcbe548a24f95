package org.ow2.sirocco.vmm.api.monitoring;

/**
 * One sample of a performance metric: its time in milliseconds and its value.
 */
public class PerfMetric {

    private long time;

    private float value;

    public long getTime() {
        return this.time;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public float getValue() {
        return this.value;
    }

    public void setValue(final float value) {
        this.value = value;
    }

}
