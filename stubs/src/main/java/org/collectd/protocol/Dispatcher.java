/*
 * UdpReceiver dispatches one values list per decoded values part.
 */
package org.collectd.protocol;

import java.io.IOException;

import org.collectd.api.Notification;
import org.collectd.api.ValueList;

/**
 * Stand-in (stubs/): receives what UdpReceiver decodes.
 */
public interface Dispatcher {

    void dispatch(ValueList values) throws IOException;

    void dispatch(Notification notification);
}
