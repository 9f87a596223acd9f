package org.solrerix.babel.protocols;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * The tests' own protocol: records every NeighborUp ("up") and NeighborDown raised in this JVM, the
 * latter as "reconnecting" or, when no reconnection follows, "down".
 */
public class Neighbors extends GenericProtocol {

    private final List<String> seen = new CopyOnWriteArrayList<>();

    public Neighbors() throws Exception {
        super("Neighbors", (short) 1);
        start(this, null);
    }

    @Override
    public void init(Properties properties) throws HandlerRegistrationException {
        subscribeNotification(NeighborUp.NOTIFICATION_ID, (n, from) -> seen.add("up " + ((NeighborUp) n).getNeighbor()));
        subscribeNotification(NeighborDown.NOTIFICATION_ID, (n, from) -> {
            NeighborDown down = (NeighborDown) n;
            seen.add((down.isReconnecting() ? "reconnecting " : "down ") + down.getNeighbor());
        });
    }

    /** Waits, 10 s at most, until the event was seen for host the given number of times. */
    public void await(String event, Host host, int times) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (Collections.frequency(seen, event + " " + host) < times) {
            assertTrue(System.currentTimeMillis() < end, event + " " + host + " not seen " + times + " times in " + seen);
            Thread.sleep(20);
        }
    }

    /** Registers the protocol with Babel, initialises it and starts Babel, as an application does. */
    public static <P extends GenericProtocol> P start(P protocol, Properties properties) throws Exception {
        Babel.getInstance().registerProtocol(protocol);
        protocol.init(properties);
        Babel.getInstance().start();
        return protocol;
    }

    public static Properties props(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        return properties;
    }

    public static Host host(int port) throws Exception {
        return new Host(InetAddress.getByName("127.0.0.1"), port);
    }

    /** A plain listening socket on 127.0.0.1 whose accept waits 10 s at most. */
    public static ServerSocket listen(int port) throws Exception {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(10_000);
        return socket;
    }
}
