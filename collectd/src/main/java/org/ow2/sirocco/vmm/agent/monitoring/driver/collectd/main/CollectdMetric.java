/*
 * Holds one monitored value for a host, a VM or the "cluster" pool: its latest and previous sample
 * with millisecond timestamps, how to scale it (coef) and its unit, its RRD data source type, and
 * where its RRD file lives. The registry creates and updates these objects as samples arrive, the
 * RRD writer reads them to create and update files, and the receiver clones them to return rates
 * or history.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.collectd.main;

import java.util.HashMap;

import org.rrd4j.DsType;

public class CollectdMetric implements Comparable<CollectdMetric> {

    /**
     * oldtime and oldvalue keep the sample before the current one, so a DERIVE counter can be
     * turned into a rate over time minus oldtime.
     */
    private long oldtime;
    private long time;
    private String hostname;
    private String plugin;
    private String name;
    private Number oldvalue;
    private Number value;
    private DsType type;
    /**
     * Multiplier applied to values when they are read; it stays 1 unless the type definition
     * supplies a formula.
     */
    private float coef;
    private String unit;
    private String rrdPath;
    private long startTime;
    /**
     * Counts host contributions in the current aggregation round; only cluster metrics use it.
     */
    private int cptHost = 0;
    /**
     * Maps each archive's step in seconds to the span it covers: a step of 60 with 100 rows is
     * stored as 60 to 6000.
     */
    private HashMap<Long, Long> configRRD = new HashMap<Long, Long>();

    /**
     * Defaults coef to 1, so an unscaled metric reads as its raw value.
     */
    public CollectdMetric() {
        super();
        coef = 1f;
    }

    public CollectdMetric(long oldtime, long time, String hostname, String plugin, String name, Number oldvalue,
            Number value, DsType type, float coeff, String unite, long startTime, HashMap<Long, Long> configRRD) {
        super();
        this.oldtime = oldtime;
        this.time = time;
        this.hostname = hostname;
        this.plugin = plugin;
        this.name = name;
        this.oldvalue = oldvalue;
        this.value = value;
        this.type = type;
        this.coef = coeff;
        this.unit = unite;
        this.startTime = startTime;
        this.configRRD = configRRD;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number number) {
        this.value = number;
    }

    public void setType(DsType type) {
        this.type = type;
    }

    public DsType getType() {
        return type;
    }

    public void setUnite(String unite) {
        this.unit = unite;
    }

    public String getUnite() {
        return unit;
    }

    public void setOldtime(long oldtime) {
        this.oldtime = oldtime;
    }

    public long getOldtime() {
        return oldtime;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setOldvalue(Number number) {
        this.oldvalue = number;
    }

    public Number getOldvalue() {
        return oldvalue;
    }

    /**
     * The copy gets a null rrdPath and a cptHost of 0, because the constructor does not take them,
     * and it shares the same configRRD map rather than getting a new one.
     */
    @Override
    public CollectdMetric clone() {
        return new CollectdMetric(oldtime, time, hostname, plugin, name, oldvalue, value, type, coef, unit, startTime,
                configRRD);
    }

    public void setRrdPath(String rrdPath) {
        this.rrdPath = rrdPath;
    }

    public String getRrdPath() {
        return rrdPath;
    }

    /**
     * Orders by name only, which gives the receiver's sorted listings; metrics with the same name
     * on different hosts compare equal.
     */
    @Override
    public int compareTo(CollectdMetric o) {
        return this.getName().compareTo(o.getName());
    }

    public void setCoef(float coef) {
        this.coef = coef;
    }

    public float getCoef() {
        return coef;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setConfigRRD(HashMap<Long, Long> configRRD) {
        this.configRRD = configRRD;
    }

    public HashMap<Long, Long> getConfigRRD() {
        return configRRD;
    }

    public void setCptHost(int cptHost) {
        this.cptHost = cptHost;
    }

    public int getCptHost() {
        return cptHost;
    }

}
