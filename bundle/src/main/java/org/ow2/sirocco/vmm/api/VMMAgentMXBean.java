package org.ow2.sirocco.vmm.api;

/**
 * The agent's service interface, under which the bundle publishes the agent.
 */
public interface VMMAgentMXBean {
}
