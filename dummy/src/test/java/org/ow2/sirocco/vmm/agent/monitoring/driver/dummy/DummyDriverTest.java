/*
 * Tests the dummy monitoring service through the MonitoringService interface. Before each test a
 * fresh service is made from a map holding name "dummy" and then started. The host fake has 2 CPUs
 * and 4 MB, and the VM fake has 2 MB and a fixed start time. The tests cover metric names by
 * resource kind, a null list when the resource's getters throw, the ranges of random values, the
 * spacing of history samples, the service's copy of its attributes, and the exact log lines.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.dummy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;
import org.ow2.sirocco.vmm.agent.domain.AbstractHost;
import org.ow2.sirocco.vmm.agent.domain.AbstractVirtualMachine;
import org.ow2.sirocco.vmm.agent.domain.ManagedResource;
import org.ow2.sirocco.vmm.agent.domain.ServerPool;
import org.ow2.sirocco.vmm.agent.monitoring.api.MonitoringService;
import org.ow2.sirocco.vmm.api.VMMException;
import org.ow2.sirocco.vmm.api.monitoring.PerfMetric;
import org.ow2.sirocco.vmm.api.monitoring.PerfMetricInfo;

public class DummyDriverTest {

    /**
     * A fixed start of 1000 ms, compared by equality with the start time carried by the VM's
     * metric info.
     */
    private final Date vmStart = new Date(1000);

    private final AbstractHost host = new AbstractHost() {
        public int getNumCPU() {
            return 2;
        }

        public long getTotalMemoryMB() {
            // 4 MB is the upper bound for the host memory values checked in
            // currentValuesStayInTheirRange; the VM's 2 MB plays the same part for VM memory.
            return 4;
        }
    };

    private final AbstractVirtualMachine vm = new AbstractVirtualMachine() {
        public Date getStartTime() {
            return vmStart;
        }

        public long getMemorySizeMB() {
            return 2;
        }
    };

    private Map<String, String> attributes;

    private MonitoringService service;

    @Before
    public void setUp() throws Exception {
        this.attributes = new HashMap<String, String>();
        this.attributes.put("name", "dummy");
        this.service = new DummyDriver().newMonitoringService(this.attributes);
        this.service.start();
    }

    private static String[] names(PerfMetricInfo[] infos) {
        String[] names = new String[infos.length];
        for (int i = 0; i < infos.length; i++) {
            names[i] = infos[i].getName();
        }
        return names;
    }

    @Test
    public void listsMetricsByResourceKind() {
        // Each CPU index gives a user name and then a system name, so 2 CPUs give four names.
        String[] cpus = {"cpu.0.user", "cpu.0.system", "cpu.1.user", "cpu.1.system"};
        assertArrayEquals(cpus, names(this.service.listPerfMetrics(this.host)));
        // A ServerPool is an AbstractHost, so it is expected to list metrics like a host: 1 CPU
        // gives two names.
        ServerPool pool = new ServerPool() {
            public int getNumCPU() {
                return 1;
            }

            public long getTotalMemoryMB() {
                return 1;
            }
        };
        assertArrayEquals(new String[] {"cpu.0.user", "cpu.0.system"}, names(this.service.listPerfMetrics(pool)));

        PerfMetricInfo[] vmInfos = this.service.listPerfMetrics(this.vm);
        assertArrayEquals(new String[] {"cpu.virt_cpu_total", "disk.hdc.disk_octets.read", "disk.hdc.disk_octets.write"},
            names(vmInfos));
        // The cast requires the list to hold PerfMetricInfoDummy instances that carry the VM's
        // start time.
        assertEquals(this.vmStart, ((PerfMetricInfoDummy) vmInfos[0]).getStartTime());
        assertEquals(PerfMetricInfo.Unit.BYTES_PER_SEC, vmInfos[1].getUnit());

        // A resource that is neither a host nor a VM gives an empty array, while a host whose
        // getters throw gives null.
        assertEquals(0, this.service.listPerfMetrics(new ManagedResource()).length);
    }

    @Test
    public void failingResourceGivesNoList() {
        AbstractHost broken = new AbstractHost() {
            public int getNumCPU() throws VMMException {
                throw new VMMException("host unreachable");
            }

            public long getTotalMemoryMB() throws VMMException {
                throw new VMMException("host unreachable");
            }
        };
        assertNull(this.service.listPerfMetrics(broken));
    }

    @Test
    public void currentValuesStayInTheirRange() {
        // Fifty draws test that the random values stay in [0, 100) for CPU and in [0, memory size)
        // for host and VM memory.
        for (int i = 0; i < 50; i++) {
            float cpu = this.service.getPerfMetric(this.host, "cpu.0.user").getValue();
            assertTrue(cpu >= 0 && cpu < 100);
            float hostMemory = this.service.getPerfMetric(this.host, "memory").getValue();
            assertTrue(hostMemory >= 0 && hostMemory < 4);
            float vmMemory = this.service.getPerfMetric(this.vm, "memory").getValue();
            assertTrue(vmMemory >= 0 && vmMemory < 2);
        }
    }

    @Test
    public void historyHasOneSamplePerPeriod() {
        // A 10 s window with a period of 5 s gives samples at 0 and 5000 ms; the end, 10000, gets
        // no sample.
        PerfMetric[] samples = this.service.getPerfMetrics(this.vm, "memory", new Date(0), new Date(10000), 5, "AVERAGE");
        assertEquals(2, samples.length);
        assertEquals(0, samples[0].getTime());
        assertEquals(5000, samples[1].getTime());
        assertTrue(samples[1].getValue() >= 0 && samples[1].getValue() < 2);

        // A window whose start equals its end gives no samples.
        assertEquals(0, this.service.getPerfMetrics(this.host, "cpu", new Date(10000), new Date(10000), 5, "AVERAGE").length);
    }

    @Test
    public void serviceKeepsItsOwnAttributes() {
        // Changing the caller's map after the service is made must not change the service's
        // attributes.
        this.attributes.put("name", "changed");
        assertEquals("dummy", this.service.getAttributes().get("name"));
    }

    @Test
    public void startsAndStopsAreLogged() {
        StringWriter log = new StringWriter();
        // SimpleLayout writes "LEVEL - message" lines, so the captured text can be compared
        // exactly.
        MonitoringDummy.logger.addAppender(new WriterAppender(new SimpleLayout(), log));
        this.service.startHost("host1");
        this.service.stopHost("host1");
        this.service.startVM("vm1");
        this.service.stopVM("vm1");
        this.service.stop();
        // The wording and spacing must match each logged message exactly; carriage returns are
        // removed so the check also passes with Windows line separators.
        assertEquals("INFO - Started  monitoring of host host1\nINFO - Stopped  monitoring of host host1\n"
            + "INFO - Started the monitoring of VM vm1\nINFO - Stopped the monitoring of  VM vm1\n"
            + "INFO - Monitoring Driver dummy stopped\n", log.toString().replace("\r", ""));
    }
}
