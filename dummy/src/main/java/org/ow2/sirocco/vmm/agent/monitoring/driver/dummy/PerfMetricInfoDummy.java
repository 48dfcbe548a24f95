/*
 * A plain descriptor of one performance metric: its name, unit, optional start time and a temporal
 * aggregation map, all set by the constructor and changeable through setters. The constructor
 * never sets the description, so it stays null until setDescription is called.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.dummy;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.ow2.sirocco.vmm.api.monitoring.PerfMetricInfo;

public class PerfMetricInfoDummy implements PerfMetricInfo {

    private String name;

    private String description;

    private Unit unit;

    private Date startTime;

    /**
     * The map reference is stored and returned as given, not copied; MonitoringDummy always passes
     * null here.
     */
    public Map<Long, Long> agregationTemporal;

    public Map<Long, Long> getAgregationTemporal() {
        return agregationTemporal;
    }

    public void setAgregationTemporal(Map<Long, Long> agregationTemporal) {
        this.agregationTemporal = agregationTemporal;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    /**
     * Stores the arguments as they are; startTime may be null, as it is for host and disk metrics.
     */
    public PerfMetricInfoDummy(String name, Unit unit, final Date startTime, HashMap<Long,Long> agregationTemporal) {
        super();
        this.name = name;
        this.unit = unit;
        this.startTime = startTime;
        this.agregationTemporal = agregationTemporal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

}
