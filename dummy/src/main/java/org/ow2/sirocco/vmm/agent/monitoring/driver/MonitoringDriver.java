package org.ow2.sirocco.vmm.agent.monitoring.driver;

import java.util.Map;

import org.ow2.sirocco.vmm.agent.monitoring.api.MonitoringService;
import org.ow2.sirocco.vmm.api.VMMException;

/**
 * Makes monitoring services from a set of attributes.
 */
public interface MonitoringDriver {

    MonitoringService newMonitoringService(Map<String, String> attributes) throws IllegalArgumentException,
        VMMException;

}
