/*
 * A simulated monitoring service that makes up performance data instead of reading it from real
 * hosts or VMs. listPerfMetrics lists fixed metric descriptors for each resource kind.
 * getPerfMetric and getPerfMetrics return random samples: CPU metrics as a percentage, and any
 * other metric as a share of the resource's memory size in megabytes. The lifecycle calls and the
 * per-host and per-VM start and stop calls only log, so no call order is needed and the only state
 * kept is the attribute copy.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.dummy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ow2.sirocco.vmm.agent.domain.AbstractHost;
import org.ow2.sirocco.vmm.agent.domain.AbstractVirtualMachine;
import org.ow2.sirocco.vmm.agent.domain.ManagedResource;
import org.ow2.sirocco.vmm.agent.domain.ServerPool;
import org.ow2.sirocco.vmm.agent.monitoring.api.MonitoringService;
import org.ow2.sirocco.vmm.api.VMMException;
import org.ow2.sirocco.vmm.api.monitoring.PerfMetric;
import org.ow2.sirocco.vmm.api.monitoring.PerfMetricInfo;

public class MonitoringDummy implements MonitoringService {

    static Logger logger = Logger.getLogger(MonitoringDummy.class);

    private Map<String, String> attributes;

    public MonitoringDummy(final Map<String, String> attributes) {
        // Copies the map so later changes by the caller don't alter this service; getAttributes
        // hands out this copy itself, so changes made through it do affect the service.
        this.attributes = new HashMap<String, String>(attributes);
    }

    @Override
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    @Override
    public void start() {
        MonitoringDummy.logger.info("Monitoring Driver dummy start");
    }

    @Override
    public void stop() {
        MonitoringDummy.logger.info("Monitoring Driver dummy stopped");
    }

    @Override
    public PerfMetricInfo[] listPerfMetrics(final ManagedResource resource) {

        try {
            final ArrayList<PerfMetricInfoDummy> infos = new ArrayList<PerfMetricInfoDummy>();

            int cptcpu = 0;

            // hard coded information
            if ((resource instanceof AbstractHost) || (resource instanceof ServerPool)) {
                final AbstractHost host = (AbstractHost) resource;
                // Builds one user and one system metric for each CPU index; e.g. a host reporting
                // 2 CPUs yields cpu.0.user, cpu.0.system, cpu.1.user and cpu.1.system.
                while (cptcpu < host.getNumCPU()) {
                    infos.add(new PerfMetricInfoDummy("cpu." + cptcpu + ".user", PerfMetricInfo.Unit.PERCENT, null, null));
                    infos.add(new PerfMetricInfoDummy("cpu." + cptcpu + ".system", PerfMetricInfo.Unit.PERCENT, null, null));
                    ++cptcpu;
                }
            } else if (resource instanceof AbstractVirtualMachine) {

                final AbstractVirtualMachine vm = (AbstractVirtualMachine) resource;
                // Only the total-CPU metric carries the VM's start time; the two disk metrics have
                // none, and resources of any other kind fall through to an empty array.
                infos.add(new PerfMetricInfoDummy("cpu.virt_cpu_total", PerfMetricInfo.Unit.PERCENT, vm.getStartTime(), null));
                infos.add(new PerfMetricInfoDummy("disk.hdc.disk_octets.read", PerfMetricInfo.Unit.BYTES_PER_SEC, null, null));
                infos.add(new PerfMetricInfoDummy("disk.hdc.disk_octets.write", PerfMetricInfo.Unit.BYTES_PER_SEC, null, null));
            }

            return infos.toArray(new PerfMetricInfoDummy[infos.size()]);
        } catch (final VMMException e) {
            MonitoringDummy.logger.error("Error", e);
            // A VMMException from reading the CPU count or the VM start time is logged and becomes
            // a null result rather than a partial list.
            return null;
        }
    }

    @Override
    public PerfMetric getPerfMetric(final ManagedResource resource, final String metadata) {
        final PerfMetric p = new PerfMetric();
        p.setTime(new Date().getTime());
        // Any metadata containing "cpu" gets a random percentage in [0, 100); every other name is
        // given a value bounded by the resource's memory size.
        if (metadata.contains("cpu")) {
            p.setValue((float) (Math.random() * 100));
        } else {
            try {
                if ((resource instanceof AbstractHost) || (resource instanceof ServerPool)) {
                    final AbstractHost host = (AbstractHost) resource;
                    // E.g. a host with 4096 MB of total memory gets a value in [0, 4096).
                    p.setValue((float) (Math.random() * host.getTotalMemoryMB()));
                } else if (resource instanceof AbstractVirtualMachine) {
                    final AbstractVirtualMachine vm = (AbstractVirtualMachine) resource;
                    p.setValue((float) (Math.random() * vm.getMemorySizeMB()));
                }
            } catch (final VMMException e) {
                // The metric is still returned after the error is logged, with its time set but no
                // value assigned here; the same holds for resources that are neither hosts nor
                // VMs.
                MonitoringDummy.logger.error("Resource error: " + e);
            }
        }
        return p;

    }

    @Override
    public PerfMetric[] getPerfMetrics(final ManagedResource resource, final String name, final Date startTime,
        final Date endTime, final long period, final String type) {

        final ArrayList<PerfMetric> list = new ArrayList<PerfMetric>();

        // work on a copy so the caller's start date is left untouched
        Date dateTmp = new Date(startTime.getTime());

        // Samples run from startTime inclusive up to endTime exclusive; e.g. a 10-second window
        // with period 3 gives samples at offsets 0, 3000, 6000 and 9000 ms. If startTime is not
        // before endTime, the array is empty.
        while (dateTmp.before(endTime)) {
            final PerfMetric p = new PerfMetric();
            p.setTime(dateTmp.getTime());
            // Values are chosen as in getPerfMetric, and a failed memory lookup still adds the
            // sample with only its time set.
            if (name.contains("cpu")) {
                p.setValue((float) (Math.random() * 100));
            } else {
                try {
                    if ((resource instanceof AbstractHost) || (resource instanceof ServerPool)) {
                        final AbstractHost host = (AbstractHost) resource;
                        p.setValue((float) (Math.random() * host.getTotalMemoryMB()));
                    } else if (resource instanceof AbstractVirtualMachine) {
                        final AbstractVirtualMachine vm = (AbstractVirtualMachine) resource;
                        p.setValue((float) (Math.random() * vm.getMemorySizeMB()));
                    }
                } catch (final VMMException e) {
                    MonitoringDummy.logger.error("Resource error: " + e);
                }
            }
            list.add(p);
            // The period is given in seconds and is converted to milliseconds for each step.
            dateTmp.setTime(dateTmp.getTime() + (period * 1000));
        }

        return list.toArray(new PerfMetric[list.size()]);
    }

    @Override
    public void startHost(final String hostName) {
        MonitoringDummy.logger.info("Started  monitoring of host " + hostName);
    }

    @Override
    public void stopHost(final String hostName) {
        MonitoringDummy.logger.info("Stopped  monitoring of host " + hostName);

    }

    @Override
    public void startVM(final String VMName) {
        MonitoringDummy.logger.info("Started the monitoring of VM " + VMName);
    }

    @Override
    public void stopVM(final String VMName) {
        MonitoringDummy.logger.info("Stopped the monitoring of  VM " + VMName);

    }
}
