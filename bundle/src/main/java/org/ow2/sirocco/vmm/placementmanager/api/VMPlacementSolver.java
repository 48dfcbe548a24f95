package org.ow2.sirocco.vmm.placementmanager.api;

/**
 * A VM placement solver, provided as a service by another bundle and handed to the agent.
 */
public interface VMPlacementSolver {
}
