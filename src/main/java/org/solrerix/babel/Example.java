/*
 * Parses the command line into properties, registers a printing protocol subscribed to
 * channel-available, neighbour-up and neighbour-down notifications, then registers and initialises
 * a server or client membership protocol and starts Babel. Hosts from the contacts property go to
 * the membership protocol only after Babel has started, and only when it says it needs discovery.
 */
package org.solrerix.babel;

import java.net.InetAddress;
import java.util.Properties;

import org.solrerix.babel.protocols.ClientServerMembershipProtocol;
import org.solrerix.babel.protocols.client.ClientProtocol;
import org.solrerix.babel.protocols.server.ServerProtocol;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Runs a server or a client: Example (server|client) [key=value ...]. The contacts=host:port,...
 * property stands in for Babel's discovery: its hosts are added to a client.
 */
public class Example extends GenericProtocol {

    public Example() {
        super("Example", (short) 100);
    }

    @Override
    public void init(Properties properties) throws HandlerRegistrationException {
        subscribeNotification(ChannelAvailableNotification.NOTIFICATION_ID,
                (n, from) -> System.out.println("Channel available: " + n));
        subscribeNotification(NeighborUp.NOTIFICATION_ID,
                (n, from) -> System.out.println("NeighborUp: " + ((NeighborUp) n).getNeighbor()));
        subscribeNotification(NeighborDown.NOTIFICATION_ID,
                (n, from) -> System.out.println("NeighborDown: " + ((NeighborDown) n).getNeighbor()));
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // Index 0 is the mode, so properties start at index 1; each argument must hold an '=', and
        // the limit of 2 keeps any later one in the value, so a=b=c sets a to b=c.
        for (int i = 1; i < args.length; i++) {
            String[] keyAndValue = args[i].split("=", 2);
            properties.setProperty(keyAndValue[0], keyAndValue[1]);
        }

        Babel babel = Babel.getInstance();
        Example printer = new Example();
        babel.registerProtocol(printer);
        // The printer subscribes before the membership protocol is initialised, so notifications
        // raised during that init already reach it; they wait in its queue until babel.start
        // starts its thread.
        printer.init(properties);

        // Any first argument other than server gives a client.
        ClientServerMembershipProtocol membership = args[0].equals("server") ? new ServerProtocol() : new ClientProtocol();
        babel.registerProtocol(membership);
        membership.init(properties);
        babel.start();

        if (membership.needsDiscovery())
            for (String contact : properties.getProperty("contacts", "").split(","))
                if (!contact.isEmpty()) {
                    String[] addressAndPort = contact.split(":");
                    membership.addContact(new Host(InetAddress.getByName(addressAndPort[0]), Integer.parseInt(addressAndPort[1])));
                }
    }
}
