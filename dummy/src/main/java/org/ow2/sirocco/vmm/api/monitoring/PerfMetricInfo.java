package org.ow2.sirocco.vmm.api.monitoring;

/**
 * Describes a performance metric that a monitoring service can give.
 */
public interface PerfMetricInfo {

    enum Unit {
        PERCENT, BYTES_PER_SEC
    }

    String getName();

    Unit getUnit();

}
