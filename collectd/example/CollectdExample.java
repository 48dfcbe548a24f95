import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.ow2.sirocco.vmm.agent.monitoring.driver.collectd.main.CollectdMetric;
import org.ow2.sirocco.vmm.agent.monitoring.driver.collectd.main.CollectdReceiver;

/**
 * Does what the agent's monitoring layer does with the collectd receiver: starts it from the five
 * receiver arguments (listen address, step, RRD folder, types DB, RRA configuration), registers
 * the host names that follow, and prints each host's metrics with their current values every 10 s.
 */
public class CollectdExample {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        CollectdReceiver receiver = new CollectdReceiver(Arrays.copyOfRange(args, 0, 5));
        new Thread(receiver).start();
        String[] hosts = Arrays.copyOfRange(args, 5, args.length);
        for (String host : hosts) {
            receiver.addHost(host);
        }
        while (true) {
            Thread.sleep(10000);
            for (String host : hosts) {
                for (CollectdMetric metric : receiver.listMetricsHost(host)) {
                    CollectdMetric current = receiver.getMetricHost(host, metric.getName());
                    System.out.println(host + " " + metric.getName() + " = " + current.getValue() + " "
                        + current.getUnite());
                }
            }
        }
    }
}
