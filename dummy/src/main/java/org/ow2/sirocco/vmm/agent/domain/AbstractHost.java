package org.ow2.sirocco.vmm.agent.domain;

import org.ow2.sirocco.vmm.api.VMMException;

/**
 * A physical host; hypervisor drivers give the concrete ones.
 */
public abstract class AbstractHost extends ManagedResource {

    public abstract int getNumCPU() throws VMMException;

    public abstract long getTotalMemoryMB() throws VMMException;

}
