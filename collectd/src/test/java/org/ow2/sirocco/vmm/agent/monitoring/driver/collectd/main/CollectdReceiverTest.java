/*
 * Drives one CollectdReceiver end to end over loopback UDP. Class setup starts the receiver on a
 * port the system picks, keeps its RRD files in a temporary folder, registers hosts h1 and h2 and
 * VM vm1, sends hand-built collectd packets, and waits until the last one is stored. The tests
 * then read metric names, latest values, cluster sums and RRD history, and one test adds and
 * removes a host of its own. Every test shares the static receiver and its data, so no test may
 * change h1, h2 or vm1. Teardown closes the sender and checks that the receiver thread ends.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.collectd.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rrd4j.core.RrdDbPool;

/**
 * One receiver for the whole class: rrd4j allows a single CollectdReceiver per JVM. Two hosts and a
 * VM send two rounds of samples, 10 s apart in packet time.
 */
public class CollectdReceiverTest {

    /**
     * The base packet time, in seconds; CollectdMetric times are in milliseconds, so the second
     * round is checked as (T + 10) * 1000.
     */
    private static final long T = 1700000000L;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File rrd;
    private static CollectdReceiver receiver;
    private static Thread thread;
    private static DatagramSocket sender;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        rrd = folder.newFolder("rrd");
        // Port 0 lets the system choose a free port, which the next line reads back from the bound
        // socket. The step of 10 matches the 10 s between the two rounds of samples.
        receiver = new CollectdReceiver(new String[] {"127.0.0.1:0", "10", rrd.getPath() + "/",
            "src/main/resources/types.db", "x:AVERAGE:0.5:1:360"});
        port = receiver.getSocket().getLocalPort();
        thread = new Thread(receiver);
        thread.start();
        sender = new DatagramSocket();
        receiver.addHost("h1");
        receiver.addHost("h2");
        receiver.addVM("vm1");

        // Sent from a host that is not registered; namesMetricsOfRegisteredSenders asserts that it
        // gives no metrics and no folder.
        send(packet("stranger", T, "memory", "", "memory", "used", 5.0));
        // Both instances are empty, so the metric is named plain "uptime" and its file sits
        // directly under h1.
        send(packet("h1", T, "uptime", "", "uptime", "", 60.0));
        // Round 0 is sent at T and round 1 at T + 10. For example, h1's if_octets rx goes from
        // 1000 to 3000 as DERIVE longs, and h2's memory goes from 1500 to 2500 as GAUGE doubles.
        for (int round = 0; round < 2; round++) {
            long time = T + 10 * round;
            send(packet("h1", time, "cpu", "0", "cpu", "user", 100L + 200 * round));
            send(packet("h1", time, "memory", "", "memory", "used", 1000.0 * (round + 1)));
            send(packet("h1", time, "interface", "eth0", "if_octets", "", 1000L + 2000 * round, 500L));
            send(packet("h2", time, "memory", "", "memory", "used", 1500.0 + 1000 * round));
            send(packet("h2", time, "cpu", "0", "cpu", "user", 100L * round));
            send(packet("vm1", time, "libvirt", "", "virt_cpu_total", "", 1000000000L * (round + 1)));
            send(packet("vm1", time, "libvirt", "", "disk_octets", "vda", 4096L * round, 0L));
        }
        // Packets are handled on the receiver thread, so setup polls for vm1's disk write sample
        // at T + 10, the last one sent. The condition assumes that the earlier datagrams are
        // handled before it.
        await(() -> {
            CollectdMetric last = receiver.getMetricVM("vm1", "disk.vda.disk_octets.write");
            return last != null && last.getTime() == (T + 10) * 1000;
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        sender.close();
        // run() on the thread must return after stopMonitoring; the join gives it 5 s.
        receiver.stopMonitoring();
        thread.join(5000);
        assertFalse("run() ends once monitoring is stopped", thread.isAlive());
    }

    @Test
    public void namesMetricsOfRegisteredSenders() {
        // The expected order is alphabetical, and the two-value if_octets type gives one name per
        // value, with .rx and .tx suffixes.
        assertArrayEquals(new String[] {"cpu.0.user", "interface.eth0.if_octets.rx", "interface.eth0.if_octets.tx",
            "memory.used", "uptime"}, names(receiver.listMetricsHost("h1")));
        assertArrayEquals(new String[] {"cpu.virt_cpu_total", "disk.vda.disk_octets.read",
            "disk.vda.disk_octets.write"}, names(receiver.listMetricsVM("vm1")));
        // h1 sends every metric that h2 sends, so the server pool is expected to list exactly h1's
        // names.
        assertArrayEquals(names(receiver.listMetricsHost("h1")), names(receiver.listMetricsServerPool()));
        // Files are laid out as host/plugin/plugin instance/type/metric name.rrd, and empty parts
        // are left out of the path.
        assertTrue(new File(rrd, "h1/interface/eth0/if_octets/interface.eth0.if_octets.rx.rrd").isFile());
        assertTrue(new File(rrd, "h1/uptime.rrd").isFile());

        assertNull(receiver.listMetricsHost("stranger"));
        assertFalse(new File(rrd, "stranger").exists());
    }

    @Test
    public void givesLatestValuesAndRates() {
        assertEquals(2000.0, receiver.getMetricHost("h1", "memory.used").getValue().doubleValue(), 0);
        // (3000 - 1000) / 10 s, times the if_octets coefficient 8
        assertEquals(1600f, receiver.getMetricHost("h1", "interface.eth0.if_octets.rx").getValue().floatValue(), 0);
        // the cluster sums the hosts' latest values: 2000 + 2500, and (200 + 100) / 10 s for counters
        CollectdMetric cluster = receiver.getMetricServerPool("memory.used");
        assertEquals("cluster", cluster.getHostname());
        // The aggregate is reported under the host name "cluster", not under one of the real
        // hosts.
        assertEquals(4500.0, cluster.getValue().doubleValue(), 0);
        assertEquals(30f, receiver.getMetricServerPool("cpu.0.user").getValue().floatValue(), 0);
        // A name the host never sent gives null rather than an empty metric.
        assertNull(receiver.getMetricHost("h1", "memory.free"));
    }

    @Test
    public void readsHistoryFromRrdFiles() throws Exception {
        Date start = new Date((T - 10) * 1000);
        Date end = new Date((T + 10) * 1000);
        // The window is T - 10 to T + 10 with a 10 s step; valueAt takes the row at T + 10, where
        // the rate is (3000 - 1000) / 10 * 8 = 1600.
        assertEquals(1600f, valueAt(receiver.getMetricHost("h1", "interface.eth0.if_octets.rx", start, end, 10,
            "AVERAGE"), T + 10), 0);
        assertEquals(4500f, valueAt(receiver.getMetricServerPool("memory.used", start, end, 10, "AVERAGE"), T + 10), 0);
        // vm1 never sent memory.used, so the history query gives null.
        assertNull(receiver.getMetricVM("vm1", "memory.used", start, end, 10, "AVERAGE"));
        // every file is released after use
        await(() -> RrdDbPool.getInstance().getOpenFileCount() == 0);
    }

    @Test
    public void removeHostDeletesItsFolder() throws Exception {
        // h3 is used so that removal cannot disturb the shared hosts; its sample at T + 20 is
        // later than any sent during setup.
        receiver.addHost("h3");
        send(packet("h3", T + 20, "memory", "", "memory", "used", 1.0));
        await(() -> receiver.listMetricsHost("h3").length == 1);
        assertTrue(new File(rrd, "h3/memory/memory.used.rrd").isFile());

        assertTrue(receiver.removeHost("h3"));
        assertFalse(new File(rrd, "h3").exists());
        assertNull(receiver.listMetricsHost("h3"));
        // Removing a name that was never added returns false rather than throwing.
        assertFalse(receiver.removeHost("unknown"));
    }

    private static String[] names(CollectdMetric[] metrics) {
        String[] names = new String[metrics.length];
        for (int i = 0; i < metrics.length; i++) {
            names[i] = metrics[i].getName();
        }
        return names;
    }

    /**
     * Rows are matched on exact millisecond time; a missing row throws AssertionError, so the test
     * fails instead of returning a default.
     */
    private static float valueAt(CollectdMetric[] rows, long seconds) {
        for (CollectdMetric row : rows) {
            if (row.getTime() == seconds * 1000) {
                return row.getValue().floatValue();
            }
        }
        throw new AssertionError("no row at " + seconds);
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 s.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static void send(byte[] packet) throws IOException {
        sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
    }

    /**
     * A collectd network packet with one values part: Long values are sent as DERIVE, Double ones
     * as GAUGE. Time is in seconds, sent as high-resolution time.
     */
    private static byte[] packet(String host, long time, String plugin, String pluginInstance, String type,
            String typeInstance, Number... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        string(out, 0x0000, host);
        // A high-resolution time part: type 0x0008, then length 12 (a 4-byte header plus one
        // long), then seconds shifted left by 30 into units of 2^-30 s.
        out.writeShort(0x0008);
        out.writeShort(12);
        out.writeLong(time << 30);
        string(out, 0x0002, plugin);
        string(out, 0x0003, pluginInstance);
        string(out, 0x0004, type);
        string(out, 0x0005, typeInstance);
        out.writeShort(0x0006);
        // The length covers the 4-byte header, the 2-byte count, and 1 type byte plus 8 value
        // bytes per value: two values give 6 + 18 = 24.
        out.writeShort(6 + 9 * values.length);
        out.writeShort(values.length);
        for (Number value : values) {
            // Type code 1 is GAUGE and 2 is DERIVE, matching the constants the receiver decodes.
            out.writeByte(value instanceof Double ? 1 : 2);
        }
        for (Number value : values) {
            // DataOutputStream writes big-endian, so gauges are byte-reversed to go out as
            // little-endian doubles; integer values stay big-endian.
            out.writeLong(value instanceof Double ? Long.reverseBytes(Double.doubleToLongBits(value.doubleValue()))
                : value.longValue());
        }
        return bytes.toByteArray();
    }

    /**
     * Writes one string part: the length is the 4-byte header plus the bytes plus a zero
     * terminator, so "h1" gives 7 and an empty string gives 5.
     */
    private static void string(DataOutputStream out, int part, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(part);
        out.writeShort(5 + bytes.length);
        out.write(bytes);
        out.writeByte(0);
    }
}
