package org.collectd.api;

import java.util.List;

/**
 * Stand-in (stubs/): the values of one collectd "values" part, with the host, plugin and type
 * fields in force where it stood in the packet. Time is in milliseconds; COUNTER, DERIVE and
 * ABSOLUTE values are Long, GAUGE values Double.
 */
public class ValueList {

    private final String host;
    private final String plugin;
    private final String pluginInstance;
    private final String type;
    private final String typeInstance;
    private final long time;
    private final List<Number> values;

    public ValueList(String host, String plugin, String pluginInstance, String type, String typeInstance, long time,
            List<Number> values) {
        this.host = host;
        this.plugin = plugin;
        this.pluginInstance = pluginInstance;
        this.type = type;
        this.typeInstance = typeInstance;
        this.time = time;
        this.values = values;
    }

    public String getHost() {
        return host;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getPluginInstance() {
        return pluginInstance;
    }

    public String getType() {
        return type;
    }

    public String getTypeInstance() {
        return typeInstance;
    }

    public long getTime() {
        return time;
    }

    public List<Number> getValues() {
        return values;
    }

    /**
     * The network protocol never carries data sources: callers look the type up in TypesDB.
     */
    public List<DataSource> getDataSource() {
        return null;
    }
}
