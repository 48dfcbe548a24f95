/*
 * Starts the singleton VMM agent when the bundle starts, registers it as a VMMAgentMXBean service,
 * and follows VMPlacementSolver services so the agent always holds the current solver. The tracker
 * callbacks set the solver on the agent, or clear it with null when the service goes away. stop
 * undoes start in order: unregister, shut down the agent, then close the tracker.
 */
package org.ow2.sirocco.vmm.agent.bundle;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.ow2.sirocco.vmm.agent.main.VirtManagerAgent;
import org.ow2.sirocco.vmm.api.VMMAgentMXBean;
import org.ow2.sirocco.vmm.placementmanager.api.VMPlacementSolver;

public class Activator implements BundleActivator {

    private VirtManagerAgent agent;

    private ServiceRegistration registration;

    // the trackers
    private VMPlacementSolverTracker vmPlacementSolverTracker;

    public void start(BundleContext context) throws Exception {
        this.agent = VirtManagerAgent.getInstance();
        this.agent.start();

        // Registered only under the MXBean interface name, with no properties; the registration is
        // kept so stop can unregister it.
        this.registration = context.registerService(new String[] {VMMAgentMXBean.class.getName() }, this.agent, null);

        // vm placement solver service
        this.vmPlacementSolverTracker = new VMPlacementSolverTracker(context);
        // Opened after the agent exists, because open calls addingService at once for solvers
        // already registered, and that dereferences agent.
        this.vmPlacementSolverTracker.open();
    }

    public void stop(BundleContext context) throws Exception {
        this.registration.unregister();
        this.agent.shutdown();

        // Close vm placement solver
        this.vmPlacementSolverTracker.close();
    }

    private class VMPlacementSolverTracker extends ServiceTracker {

        public VMPlacementSolverTracker(BundleContext bundleContext) {
            // A null customizer makes the tracker call its own overridden callbacks, filtered by
            // the solver class name.
            super(bundleContext, VMPlacementSolver.class.getName(), null);
        }

        public Object addingService(ServiceReference reference) {
            VMPlacementSolver manager = (VMPlacementSolver) this.context.getService(reference);
            Activator.this.agent.setVmPlacementSolver(manager);
            return manager;
        }

        /**
         * The solver is cleared, fetched again and set again, so the agent ends up holding the
         * service object as it is after the property change.
         */
        public void modifiedService(ServiceReference sr, Object o) {
            Activator.this.agent.setVmPlacementSolver(null);
            VMPlacementSolver manager = (VMPlacementSolver) this.context.getService(sr);
            // The tracker already holds one use of the service, taken in addingService.
            this.context.ungetService(sr);
            Activator.this.agent.setVmPlacementSolver(manager);
        }

        public void removedService(ServiceReference reference, Object service) {
            VMPlacementSolver manager = (VMPlacementSolver) service;
            // The agent's reference is cleared before the service is released, so it never holds a
            // released object.
            Activator.this.agent.setVmPlacementSolver(null);
            this.context.ungetService(reference);
        }
    }

}
