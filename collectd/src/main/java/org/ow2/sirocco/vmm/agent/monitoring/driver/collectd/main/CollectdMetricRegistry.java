/*
 * Receives decoded collectd value lists, keeps the latest sample of each metric for every
 * registered host and VM, and writes each new sample to RRD through one shared CollectdMetricRRD.
 * Samples from senders not registered with addHost or addVM are dropped, so registration must come
 * first. Host metrics are also summed into a "cluster" pool entry of the same name, which is
 * written to RRD once every registered host has contributed to a round. The query methods return
 * the stored objects themselves; the receiver turns DERIVE ones into rates.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.collectd.main;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.collectd.api.DataSource;
import org.collectd.api.Notification;
import org.collectd.api.ValueList;
import org.collectd.protocol.Dispatcher;
import org.collectd.protocol.TypesDB;
import org.rrd4j.DsType;

public class CollectdMetricRegistry implements Dispatcher {

    /**
     * Keyed by VM or host name, then by metric name.
     */
    private HashMap<String, HashMap<String, CollectdMetric>> vms;
    private HashMap<String, HashMap<String, CollectdMetric>> hosts;
    /**
     * One aggregate per metric name, summed over all hosts and stored under the host name
     * "cluster".
     */
    private HashMap<String, CollectdMetric> serverPool;
    private CollectdMetricRRD rrd;

    public CollectdMetricRegistry() {

        this.vms = new HashMap<String, HashMap<String, CollectdMetric>>();
        this.hosts = new HashMap<String, HashMap<String, CollectdMetric>>();
        this.serverPool = new HashMap<String, CollectdMetric>();
        this.rrd = new CollectdMetricRRD();
    }

    @Override
    public void dispatch(ValueList values) throws IOException {

        // Hosts are looked up first, so a name registered both as a host and as a VM is treated as
        // a host.
        HashMap<String, CollectdMetric> metrics = hosts.get(values.getHost());
        List<Number> vl = values.getValues();
        int size = vl.size();
        String prefix = null;
        String name = "";
        CollectdMetric cm = null;
        List<DataSource> ds = null;
        String ti = "";

        boolean isHost = true;

        // The name joins the plugin, the optional plugin instance and the optional type instance
        // with dots: plugin "cpu", instance "0" and type instance "idle" give "cpu.0.idle".
        if (!values.getTypeInstance().isEmpty()) {
            ti = "." + values.getTypeInstance();
        }

        if (metrics == null) {
            metrics = vms.get(values.getHost());
            isHost = false;
        }

        if (metrics != null) {

            if (values.getPluginInstance().isEmpty()) {
                name = values.getPlugin() + ti;
            } else {
                name = values.getPlugin() + "." + values.getPluginInstance() + ti;
            }

            ds = values.getDataSource();

            // If neither the packet nor the types definitions give data sources, ds stays null and
            // no metric is created or updated below.
            if (ds == null) {
                ds = TypesDB.getInstance().getType(values.getType());
            }

            // Renames libvirt metrics into groups: a single-value cpu type becomes "cpu" plus the
            // type instance plus "." and the type, and interface and disk types become "interface"
            // or "disk" plus the type instance.
            if (values.getPlugin().equals("libvirt")) {
                if (size == 1) {
                    if (values.getType().contains("cpu")) {
                        name = "cpu" + ti + "." + values.getType();
                    }
                } else {
                    if (values.getType().contains("if_")) {
                        name = "interface" + ti;
                    }
                    if (values.getType().contains("disk_")) {
                        name = "disk" + ti;
                    }
                }
            }

            prefix = name;

            for (int i = 0; i < size; i++) {

                // A multi-value list gives one metric per value, named prefix, type and data
                // source name joined by dots; a single value keeps the name as built above.
                if (size > 1) {
                    cm = null;
                    name = prefix;

                    if (ds != null) {
                        name = name + "." + values.getType() + '.' + ds.get(i).getName();
                    } else {
                        name = name + "." + values.getType() + ".unknown" + i;
                    }

                }
                cm = metrics.get(name);

                if (ds != null) {
                    String form = ds.get(i).get_formule();
                    String unit = ds.get(i).get_unite();

                    if (cm == null) {
                        cm = new CollectdMetric();
                        cm.setHostname(values.getHost());
                        cm.setName(name);
                        cm.setUnite(unit);
                        // The formula field is text, and the string "null" means no scaling, so
                        // coef stays 1.
                        if (!form.equals("null")) {
                            cm.setCoef(Float.valueOf(form));
                        }

                        // The first sample is stored as both the old and the current sample, so
                        // until a second sample arrives a rate query gets the raw counter back.
                        cm.setTime(values.getTime());
                        cm.setStartTime(cm.getTime());
                        cm.setValue(values.getValues().get(i));
                        cm.setOldtime(cm.getTime());

                        // Parses the same config string that create uses: with a step of 10 and
                        // fields 3 and 4 set to 6 and 100, it stores 60 to 6000.
                        String[] rras = rrd.getConfigCreation().split("/");

                        for (String rra : rras) {
                            String[] infosconf = rra.split(":");
                            long interval = rrd.getInterval() * Long.valueOf(infosconf[3].trim());
                            long period = interval * Long.valueOf(infosconf[4].trim());
                            cm.getConfigRRD().put(interval, period);
                        }

                        // Integer samples are treated as counters (DERIVE, stored by RRD as rates)
                        // and floating-point ones as gauges.
                        if (cm.getValue() instanceof Long) {
                            cm.setType(DsType.DERIVE);
                        } else {
                            cm.setType(DsType.GAUGE);
                        }

                        cm.setOldvalue(cm.getValue());
                        // The folder is the host plus the name up to its last dot, with dots as
                        // slashes: "a.b.c" on host h gives "h/a/b/", and "uptime" gives "h/".
                        cm.setRrdPath(cm.getHostname() + '/'
                                + name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/'));
                        // create must run before update, because update opens the existing file
                        // through the pool.
                        rrd.setInfos(cm);
                        rrd.create();
                        rrd.update();
                        metrics.put(name, cm);
                        
                        // The first host to report a metric creates the cluster entry; the copy
                        // gets its own RRD path under "cluster/" but shares configRRD with the
                        // host metric.
                        if (isHost) {
                            CollectdMetric cmsp = cm.clone();
                            cmsp.setHostname("cluster");
                            cmsp.setCptHost(0);
                            cmsp.setRrdPath(cmsp.getHostname() + '/'
                                    + name.substring(0, name.lastIndexOf('.') + 1).replace('.', '/'));

                            if (serverPool.get(name) == null) {
                                rrd.setInfos(cmsp);
                                rrd.create();
                                rrd.update();
                                serverPool.put(name, cmsp);
                            }
                        }

                    } else if (cm.getTime() < values.getTime()) {
                        cm.setOldtime(cm.getTime());
                        cm.setTime(values.getTime());
                        cm.setOldvalue(cm.getValue());
                        cm.setValue(values.getValues().get(i));
                        rrd.setInfos(cm);
                        rrd.update();
                        
                        if (isHost) {
                            // Each host metric was created in the branch above, which also created
                            // the cluster entry for the name if it was missing, so this lookup
                            // finds it.
                            int cptHost = serverPool.get(name).getCptHost();
                            // The cluster value is the sum of the hosts' latest samples.
                            float value = 0;
                            // Sums the latest value of this metric over every registered host that
                            // has it, including this host's new sample.
                            for (HashMap<String, CollectdMetric> h : hosts.values()) {
                                if (h.get(name) != null) {
                                    value += h.get(name).getValue().floatValue();
                                }
                            }
                            
                            // cptHost counts contributions within a round. With 3 hosts it goes 0,
                            // 1, 2; the third contribution resets it to 0 and stores the sum.
                            if (cptHost < hosts.size()-1) {
                                serverPool.get(name).setCptHost(cptHost+1);
                                
                                // A DERIVE sum changes only when a round closes, so that its rate
                                // spans the round.
                                if(serverPool.get(name).getType()!=DsType.DERIVE){
                                    serverPool.get(name).setValue(value);
                                }
                            } else {
                                // Closing a round shifts the current aggregate to the old slot and
                                // writes the sum to RRD with this sample's time.
                                serverPool.get(name).setCptHost(0);
                                serverPool.get(name).setOldtime(serverPool.get(name).getTime());
                                serverPool.get(name).setTime(values.getTime());
                                serverPool.get(name).setOldvalue(serverPool.get(name).getValue());
                                serverPool.get(name).setValue(value);
                                rrd.setInfos(serverPool.get(name));
                                rrd.update();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Notifications are received and ignored.
     */
    @Override
    public void dispatch(Notification notification) {

    }

    public CollectdMetric[] listMetricsVM(String vm) {

        HashMap<String, CollectdMetric> tmp = vms.get(vm);
        if (tmp == null) {
            return null;
        }
        return tmp.values().toArray(new CollectdMetric[tmp.values().size()]);
    }

    public CollectdMetric[] listMetricsHost(String host) {
        HashMap<String, CollectdMetric> tmp = this.hosts.get(host);
        if (tmp == null) {
            return null;
        }
        return tmp.values().toArray(new CollectdMetric[tmp.values().size()]);
    }

    /**
     * A map's values view is never null, so this returns an array, which is empty when no host has
     * reported yet.
     */
    public CollectdMetric[] listMetricsServerPool() {
        Collection<CollectdMetric> tmp = serverPool.values();
        if (tmp == null) {
            return null;
        }
        return tmp.toArray(new CollectdMetric[tmp.size()]);
    }

    public CollectdMetric getMetricVM(String vm, String metric) {
        HashMap<String, CollectdMetric> tmp = this.vms.get(vm);
        if (tmp == null) {
            return null;
        }
        return tmp.get(metric);
    }

    public CollectdMetric getMetricHost(String host, String metric) {
        HashMap<String, CollectdMetric> tmp = this.hosts.get(host);
        if (tmp == null) {
            return null;
        }
        return tmp.get(metric);
    }

    public CollectdMetric getMetricServerPool(String metric) {
        return this.serverPool.get(metric);
    }

    public void addHost(String host) {
        if (!hosts.containsKey(host)) {
            hosts.put(host, new HashMap<String, CollectdMetric>());
            System.out.println("Start monitoring for the host:" + host);
        }
    }

    /**
     * Drops the host's metrics and deletes its RRD folder; cluster aggregates and their files
     * stay, and fewer hosts shortens each aggregation round.
     */
    public boolean removeHost(String host) {
        HashMap<String, CollectdMetric> tmp = hosts.remove(host);
        if (tmp != null) {
            tmp.clear();
        }

        return CollectdMetricRRD.removeHostRRDFiles(host);
    }

    public void addVM(String vm) {
        if (!vms.containsKey(vm)) {
            vms.put(vm, new HashMap<String, CollectdMetric>());
            System.out.println("Start monitoring for the vm:" + vm);
        }
    }

    /**
     * VM files use the same folder layout under the RRD root, so the same recursive delete
     * applies.
     */
    public boolean removeVM(String vm) {
        HashMap<String, CollectdMetric> tmp = vms.remove(vm);
        if (tmp != null) {
            tmp.clear();
        }

        return CollectdMetricRRD.removeHostRRDFiles(vm);
    }

    public CollectdMetricRRD getRrd() {
        return rrd;
    }

}
