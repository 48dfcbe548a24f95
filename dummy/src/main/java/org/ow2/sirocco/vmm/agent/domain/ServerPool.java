package org.ow2.sirocco.vmm.agent.domain;

/**
 * A pool of hosts, monitored as one host.
 */
public abstract class ServerPool extends AbstractHost {
}
