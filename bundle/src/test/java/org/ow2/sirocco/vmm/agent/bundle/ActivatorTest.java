/*
 * Starts an embedded Felix framework with its storage in a temporary folder, runs the bundle's
 * Activator against the framework's context, and checks through the service registry that the
 * agent singleton is published. It then checks that a placement solver reaches the agent when it
 * is registered, stays there when its properties change, and is dropped when it is unregistered.
 * After the activator stops, the agent service must be gone and a newly registered solver must no
 * longer reach the agent. The framework is stopped in finally, so a failed assertion does not
 * leave it running.
 */
package org.ow2.sirocco.vmm.agent.bundle;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.Hashtable;

import org.apache.felix.framework.Felix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.ow2.sirocco.vmm.agent.main.VirtManagerAgent;
import org.ow2.sirocco.vmm.api.VMMAgentMXBean;
import org.ow2.sirocco.vmm.placementmanager.api.VMPlacementSolver;

public class ActivatorTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void publishesTheAgentAndHandsItPlacementSolvers() throws Exception {
        // FRAMEWORK_STORAGE puts the bundle cache in the rule's folder, which JUnit deletes after
        // the test.
        Felix framework = new Felix(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, this.storage.getRoot().getPath()));
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            Activator activator = new Activator();
            activator.start(context);
            VirtManagerAgent agent = VirtManagerAgent.getInstance();
            // assertSame requires the registered service to be the very instance that getInstance
            // returns, not an equal copy.
            assertSame(agent, context.getService(context.getServiceReference(VMMAgentMXBean.class.getName())));

            VMPlacementSolver solver = new VMPlacementSolver() {
            };
            ServiceRegistration registration = context.registerService(VMPlacementSolver.class.getName(), solver, null);
            assertSame(solver, agent.getVmPlacementSolver());
            Hashtable<String, Object> properties = new Hashtable<String, Object>();
            properties.put("solver.rank", 2);
            registration.setProperties(properties);
            // A property change on the same registration must leave the agent with the same
            // solver.
            assertSame(solver, agent.getVmPlacementSolver());
            registration.unregister();
            assertNull(agent.getVmPlacementSolver());

            activator.stop(context);
            assertNull(context.getServiceReference(VMMAgentMXBean.class.getName()));
            context.registerService(VMPlacementSolver.class.getName(), solver, null);
            // The agent is a singleton, so its solver was already null after the unregister above;
            // only a solver arriving after stop could change it. The registration on the line
            // before is left for framework.stop to remove.
            assertNull("the tracker is closed", agent.getVmPlacementSolver());
        } finally {
            framework.stop();
            // waitForStop waits at most 10 s, so a framework that hangs cannot block the build for
            // long.
            framework.waitForStop(10000);
        }
    }
}
