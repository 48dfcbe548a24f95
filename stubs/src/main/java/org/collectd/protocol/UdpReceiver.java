package org.collectd.protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.collectd.api.ValueList;

/**
 * Stand-in (stubs/): listens for collectd's binary network protocol on UDP and hands each values
 * part to the dispatcher. It decodes the parts that collectd 5 sends: host, time, high-resolution
 * time, plugin, plugin instance, type, type instance and values; interval and every other part are
 * skipped. A datagram that cannot be decoded or dispatched is logged and dropped.
 */
public class UdpReceiver {

    private static final int HOST = 0x0000;
    private static final int TIME = 0x0001;
    private static final int PLUGIN = 0x0002;
    private static final int PLUGIN_INSTANCE = 0x0003;
    private static final int TYPE = 0x0004;
    private static final int TYPE_INSTANCE = 0x0005;
    private static final int VALUES = 0x0006;
    private static final int TIME_HR = 0x0008;

    private static final int COUNTER = 0;
    private static final int GAUGE = 1;
    private static final int DERIVE = 2;
    private static final int ABSOLUTE = 3;

    private static Logger log = Logger.getLogger(UdpReceiver.class);

    private Dispatcher dispatcher;
    private String listenAddress;
    private int port = 25826;
    private DatagramSocket socket;

    public UdpReceiver() {
    }

    public UdpReceiver(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setListenAddress(String listenAddress) {
        this.listenAddress = listenAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Binds the socket on the first call and gives the same socket after: a multicast socket joined
     * to the group for a multicast address, all local addresses when none is set.
     */
    public synchronized DatagramSocket getSocket() throws IOException {
        if (socket == null) {
            InetAddress address = listenAddress == null ? null : InetAddress.getByName(listenAddress);
            if (address != null && address.isMulticastAddress()) {
                MulticastSocket mcast = new MulticastSocket(port);
                mcast.joinGroup(address);
                socket = mcast;
            } else {
                socket = new DatagramSocket(port, address);
            }
        }
        return socket;
    }

    /**
     * Reads datagrams until shutdown closes the socket.
     */
    public void listen() throws IOException {
        DatagramSocket s = getSocket();
        byte[] buffer = new byte[65535];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                if (s.isClosed()) {
                    return;
                }
                throw e;
            }
            try {
                parse(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
            } catch (IOException | RuntimeException e) {
                log.warn("Dropped a datagram from " + packet.getAddress() + ": " + e);
            }
        }
    }

    public synchronized void shutdown() {
        if (socket != null) {
            socket.close();
        }
    }

    private void parse(ByteBuffer buffer) throws IOException {
        String host = "";
        String plugin = "";
        String pluginInstance = "";
        String type = "";
        String typeInstance = "";
        long time = 0;

        while (buffer.remaining() > 0) {
            int partType = buffer.getShort() & 0xffff;
            int length = buffer.getShort() & 0xffff;
            if (length < 4) {
                throw new IOException("part of length " + length);
            }
            int end = buffer.position() + length - 4;
            switch (partType) {
            case HOST:
                host = string(buffer, length - 4);
                break;
            case PLUGIN:
                plugin = string(buffer, length - 4);
                break;
            case PLUGIN_INSTANCE:
                pluginInstance = string(buffer, length - 4);
                break;
            case TYPE:
                type = string(buffer, length - 4);
                break;
            case TYPE_INSTANCE:
                typeInstance = string(buffer, length - 4);
                break;
            case TIME:
                time = buffer.getLong() * 1000;
                break;
            case TIME_HR:
                // units of 2^-30 seconds
                long t = buffer.getLong();
                time = (t >>> 30) * 1000 + (((t & 0x3fffffffL) * 1000) >>> 30);
                break;
            case VALUES:
                dispatcher.dispatch(new ValueList(host, plugin, pluginInstance, type, typeInstance, time,
                        values(buffer)));
                break;
            default:
                break;
            }
            buffer.position(end);
        }
    }

    /**
     * A null-terminated string.
     */
    private static String string(ByteBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        int n = 0;
        while (n < length && bytes[n] != 0) {
            n++;
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * A count, the data source types, then the values: GAUGE as a little-endian double, the others
     * as big-endian 64-bit integers.
     */
    private static List<Number> values(ByteBuffer buffer) throws IOException {
        int count = buffer.getShort() & 0xffff;
        byte[] types = new byte[count];
        buffer.get(types);
        List<Number> values = new ArrayList<Number>(count);
        for (byte type : types) {
            long raw = buffer.getLong();
            switch (type) {
            case GAUGE:
                values.add(Double.longBitsToDouble(Long.reverseBytes(raw)));
                break;
            case COUNTER:
            case DERIVE:
            case ABSOLUTE:
                values.add(raw);
                break;
            default:
                throw new IOException("unknown data source type " + type);
            }
        }
        return values;
    }
}
