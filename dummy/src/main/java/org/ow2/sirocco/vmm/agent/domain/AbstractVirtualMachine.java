package org.ow2.sirocco.vmm.agent.domain;

import java.util.Date;

import org.ow2.sirocco.vmm.api.VMMException;

/**
 * A virtual machine; hypervisor drivers give the concrete ones.
 */
public abstract class AbstractVirtualMachine extends ManagedResource {

    public abstract Date getStartTime() throws VMMException;

    public abstract long getMemorySizeMB() throws VMMException;

}
