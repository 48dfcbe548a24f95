package org.ow2.sirocco.vmm.agent.main;

import org.apache.log4j.Logger;
import org.ow2.sirocco.vmm.api.VMMAgentMXBean;
import org.ow2.sirocco.vmm.placementmanager.api.VMPlacementSolver;

/**
 * The virtual machine manager agent: one instance, started and shut down by the bundle, which
 * hands it the placement solver currently available.
 */
public class VirtManagerAgent implements VMMAgentMXBean {

    static Logger logger = Logger.getLogger(VirtManagerAgent.class);

    private static VirtManagerAgent instance;

    private VMPlacementSolver vmPlacementSolver;

    public static synchronized VirtManagerAgent getInstance() {
        if (VirtManagerAgent.instance == null) {
            VirtManagerAgent.instance = new VirtManagerAgent();
        }
        return VirtManagerAgent.instance;
    }

    public void start() {
        VirtManagerAgent.logger.info("VMM agent started");
    }

    public void shutdown() {
        VirtManagerAgent.logger.info("VMM agent shut down");
    }

    public VMPlacementSolver getVmPlacementSolver() {
        return this.vmPlacementSolver;
    }

    /**
     * A null solver drops the one held.
     */
    public void setVmPlacementSolver(final VMPlacementSolver vmPlacementSolver) {
        this.vmPlacementSolver = vmPlacementSolver;
    }

}
