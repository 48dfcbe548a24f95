/*
 * Listens for collectd UDP packets, feeds them to a CollectdMetricRegistry and answers queries for
 * current and historical values of VMs, hosts and the cluster pool. The string-array constructor
 * wires everything: it sets the types file, the RRD step, folder and archive config, then the
 * listen address, and registers the registry as the dispatcher. run starts listening. The query
 * methods delegate to the registry and, for DERIVE metrics, convert the counter into a per-second
 * rate.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.collectd.main;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.collectd.protocol.Dispatcher;
import org.collectd.protocol.TypesDB;
import org.collectd.protocol.UdpReceiver;
import org.rrd4j.DsType;

public class CollectdReceiver extends UdpReceiver implements Runnable {

    private CollectdMetricRegistry cmr;
    private static Logger log = Logger.getLogger(CollectdReceiver.class);

    /**
     * Expects five entries: "address[:port]", the step in seconds, the RRD root folder, the types
     * file path and the archive config string; an empty listen string keeps the receiver's default
     * address and port.
     */
    public CollectdReceiver(String[] args) {

        String listen = args[0];
        int interval = Integer.valueOf(args[1]);
        String pathRRD = args[2];
        String pathTypeRRD = args[3];
        String configCreation = args[4];

        // Set before any packet is dispatched, because the registry looks up data sources in
        // TypesDB.
        TypesDB.setPathTypes(pathTypeRRD);

        cmr = new CollectdMetricRegistry();
        cmr.getRrd().setInterval(interval);
        cmr.getRrd().setPathRRD(pathRRD);
        cmr.getRrd().setConfigCreation(configCreation);
        if (listen != null && !listen.isEmpty()) {
            String[] addr = listen.split(":");
            if (addr[0] != null) {
                setListenAddress(addr[0]);
            }
            if (addr.length > 1 && addr[1] != null) {
                setPort(Integer.valueOf(addr[1]));
            }
        }
        setDispatcher(cmr);
    }

    /**
     * Leaves cmr null, so the query methods below return null.
     */
    public CollectdReceiver(Dispatcher dispatcher) {
        super(dispatcher);
    }

    private void setup() throws Exception {

        listen();
    }

    /**
     * An exception from listening is printed, and run returns.
     */
    @Override
    public void run() {
        try {

            setup();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Sorts results by metric name through CollectdMetric.compareTo.
     */
    public CollectdMetric[] listMetricsVM(String vm) {

        if (cmr == null) {
            return null;
        }
        CollectdMetric[] res = cmr.listMetricsVM(vm);

        if (res != null) {
            Arrays.sort(res);
        }
        return res;
    }

    public CollectdMetric[] listMetricsServerPool() {

        if (cmr == null) {
            return null;
        }
        CollectdMetric[] res = cmr.listMetricsServerPool();

        if (res != null) {
            Arrays.sort(res);
        }
        return res;
    }

    public CollectdMetric[] listMetricsHost(String host) {

        if (cmr == null) {
            return null;
        }
        CollectdMetric[] res = cmr.listMetricsHost(host);

        if (res != null) {
            Arrays.sort(res);
        }
        return res;
    }

    public CollectdMetric getMetricVM(String vm, String metric) {

        CollectdMetric cm;

        if (cmr == null) {
            return null;
        }

        cm = cmr.getMetricVM(vm, metric);

        if (cm == null) {
            return null;
        }
        // A counter is returned as a rate copy, and the stored object is left as it is.
        if (cm.getType().equals(DsType.DERIVE)) {
            return appliFormule(cm);
        }

        return cm;
    }

    public CollectdMetric getMetricHost(String host, String metric) {

        CollectdMetric cm;

        if (cmr == null) {
            return null;
        }
        cm = cmr.getMetricHost(host, metric);

        if (cm == null) {
            log.debug("Metric " + metric + " doesn't exist for host:" + host);
            return null;
        }

        if (cm.getType().equals(DsType.DERIVE)) {
            return appliFormule(cm);
        }

        return cm;
    }

    public CollectdMetric getMetricServerPool(String metric) {

        CollectdMetric cm;

        if (cmr == null) {
            return null;
        }
        cm = cmr.getMetricServerPool(metric);

        if (cm == null) {
            log.debug("Metric " + metric + " doesn't exist for sp");
            return null;
        }

        if (cm.getType().equals(DsType.DERIVE)) {
            return appliFormule(cm);
        }

        return cm;
    }

    /**
     * For an unknown metric cm is null and display returns null; the DERIVE conversion of cm has
     * no effect here, because display uses only its host, name and coef.
     */
    public CollectdMetric[] getMetricVM(String vm, String metric, Date start, Date end,
            long resolution, String type) throws IOException {

        if (cmr == null) {
            return null;
        }

        CollectdMetric cm = getMetricVM(vm, metric);

        return cmr.getRrd().display(cm, start, end, resolution, type);
    }

    public CollectdMetric[] getMetricHost(String host, String metric, Date start, Date end,
            long resolution, String type) throws IOException {

        if (cmr == null) {
            return null;
        }

        CollectdMetric cm = getMetricHost(host, metric);

        return cmr.getRrd().display(cm, start, end, resolution, type);
    }

    public CollectdMetric[] getMetricServerPool(String metric, Date start, Date end,
            long resolution, String type) throws IOException {

        if (cmr == null) {
            return null;
        }

        CollectdMetric cm = getMetricServerPool(metric);

        return cmr.getRrd().display(cm, start, end, resolution, type);
    }

    /**
     * The rate is (value - oldvalue) divided by the seconds elapsed, times coef: 1000 and then
     * 1605 ten seconds later give 605 / 10 = 60 with long division, then times coef. If no whole
     * second has passed, the copy keeps the raw counter value.
     */
    private CollectdMetric appliFormule(CollectdMetric metric) {

        float tmp = 0;
        long val = metric.getValue().longValue() - metric.getOldvalue().longValue();
        CollectdMetric ctmp = metric.clone();

        long interval = (metric.getTime() - metric.getOldtime()) / 1000;

        if (interval > 0) {
            tmp = val / interval;
            tmp = appliFormule(tmp, metric.getCoef());
            ctmp.setValue(tmp);
        }

        return ctmp;
    }

    /**
     * display also uses this to scale values read from RRD.
     */
    public static float appliFormule(float metric, float coef) {

        return metric * coef;
    }

    public void addHost(String host) {

        cmr.addHost(host);
    }

    public boolean removeHost(String host) {

        return cmr.removeHost(host);
    }

    public void addVM(String VMName) {

        cmr.addVM(VMName);
    }

    public boolean removeVM(String VMName) {

        return cmr.removeVM(VMName);
    }

    /**
     * Stops the UDP receiver; registry state and RRD files stay as they are.
     */
    public void stopMonitoring() {
        this.shutdown();
    }

}
