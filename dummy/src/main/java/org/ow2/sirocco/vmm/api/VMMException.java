package org.ow2.sirocco.vmm.api;

/**
 * Thrown when a managed resource or a monitoring service cannot do what is asked.
 */
public class VMMException extends Exception {

    private static final long serialVersionUID = 1L;

    public VMMException(final String message) {
        super(message);
    }

}
