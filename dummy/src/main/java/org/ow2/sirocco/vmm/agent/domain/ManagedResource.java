package org.ow2.sirocco.vmm.agent.domain;

/**
 * The common base of every resource that the agent manages and monitors.
 */
public class ManagedResource {
}
