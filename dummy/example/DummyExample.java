/*
 * Builds a dummy monitoring service with no attributes and starts it. Two anonymous subclasses
 * describe a 2-CPU, 8192 MB host and a 1024 MB VM. The example starts monitoring under the names
 * host1 and vm1, prints each resource's current metrics and 30 s of disk-read history for the VM,
 * then stops the VM, the host and the service in that order. The names are passed only to the
 * start and stop calls, while metrics are queried through the resource objects, so the names in
 * the output are just labels.
 */
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.BasicConfigurator;
import org.ow2.sirocco.vmm.agent.domain.AbstractHost;
import org.ow2.sirocco.vmm.agent.domain.AbstractVirtualMachine;
import org.ow2.sirocco.vmm.agent.domain.ManagedResource;
import org.ow2.sirocco.vmm.agent.monitoring.api.MonitoringService;
import org.ow2.sirocco.vmm.agent.monitoring.driver.dummy.DummyDriver;
import org.ow2.sirocco.vmm.api.monitoring.PerfMetric;
import org.ow2.sirocco.vmm.api.monitoring.PerfMetricInfo;

/**
 * Does what the agent's monitoring layer does with the dummy driver: makes a service, lists the
 * metrics of a host and a VM and prints a few samples.
 */
public class DummyExample {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        MonitoringService service = new DummyDriver().newMonitoringService(Collections.<String, String> emptyMap());
        service.start();

        AbstractHost host = new AbstractHost() {
            public int getNumCPU() {
                return 2;
            }

            public long getTotalMemoryMB() {
                return 8192;
            }
        };
        AbstractVirtualMachine vm = new AbstractVirtualMachine() {
            // Returns a new date on every call, so the VM always looks as if it has just started.
            public Date getStartTime() {
                return new Date();
            }

            public long getMemorySizeMB() {
                return 1024;
            }
        };

        service.startHost("host1");
        service.startVM("vm1");
        print(service, "host1", host);
        print(service, "vm1", vm);
        long now = System.currentTimeMillis();
        // Asks for the last 30 s of average samples with a period of 10.
        for (PerfMetric p : service.getPerfMetrics(vm, "disk.hdc.disk_octets.read", new Date(now - 30000), new Date(now), 10, "AVERAGE")) {
            System.out.println("vm1 disk.hdc.disk_octets.read at " + new Date(p.getTime()) + ": " + p.getValue());
        }
        service.stopVM("vm1");
        service.stopHost("host1");
        service.stop();
    }

    /**
     * Each listed metric is fetched again by name to print its current value beside its unit.
     */
    private static void print(MonitoringService service, String name, ManagedResource resource) {
        for (PerfMetricInfo info : service.listPerfMetrics(resource)) {
            System.out.println(name + " " + info.getName() + " (" + info.getUnit() + "): "
                + service.getPerfMetric(resource, info.getName()).getValue());
        }
    }
}
