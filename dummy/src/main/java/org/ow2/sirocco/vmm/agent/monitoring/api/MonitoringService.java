package org.ow2.sirocco.vmm.agent.monitoring.api;

import java.util.Date;
import java.util.Map;

import org.ow2.sirocco.vmm.agent.domain.ManagedResource;
import org.ow2.sirocco.vmm.api.monitoring.PerfMetric;
import org.ow2.sirocco.vmm.api.monitoring.PerfMetricInfo;

/**
 * A monitoring service made by a monitoring driver: it lists and samples the metrics of hosts and
 * VMs.
 */
public interface MonitoringService {

    Map<String, String> getAttributes();

    void start();

    void stop();

    PerfMetricInfo[] listPerfMetrics(ManagedResource resource);

    PerfMetric getPerfMetric(ManagedResource resource, String metadata);

    PerfMetric[] getPerfMetrics(ManagedResource resource, String name, Date startTime, Date endTime, long period,
        String type);

    void startHost(String hostName);

    void stopHost(String hostName);

    void startVM(String VMName);

    void stopVM(String VMName);

}
