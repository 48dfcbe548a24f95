/*
 * Supplies the dummy monitoring backend: each call builds a new MonitoringDummy from the given
 * attributes, with no connection and no checking of their content.
 */
package org.ow2.sirocco.vmm.agent.monitoring.driver.dummy;

import java.util.Map;

import org.ow2.sirocco.vmm.agent.monitoring.api.MonitoringService;
import org.ow2.sirocco.vmm.agent.monitoring.driver.MonitoringDriver;
import org.ow2.sirocco.vmm.api.VMMException;

public class DummyDriver implements MonitoringDriver {

    @Override
    public MonitoringService newMonitoringService(final Map<String, String> attributes) throws IllegalArgumentException,
        VMMException {

        return new MonitoringDummy(attributes);

    }

}
