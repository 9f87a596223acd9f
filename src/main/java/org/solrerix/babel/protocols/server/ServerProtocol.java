/*
 * Accepts inbound TCP connections and treats a host as a neighbour only while the server also
 * holds an outbound connection back to it. An inbound connection puts the host in incomming and
 * opens the outbound link. When that link comes up, the host moves to consoles and NeighborUp is
 * raised. While the inbound side stays up, a lost or failed outbound link raises NeighborDown and
 * is retried with no attempt cap. When the inbound side goes away, the host is dropped and any
 * outbound link or attempt to it is closed. The server ignores discovered hosts and only reacts to
 * hosts that connect to it.
 */
package org.solrerix.babel.protocols.server;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solrerix.babel.protocols.ClientServerMembershipProtocol;

import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.channel.tcp.TCPChannel;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class ServerProtocol extends ClientServerMembershipProtocol {

    private final static Logger logger = LogManager.getLogger(ServerProtocol.class);

    public static final String PAR_CHANNEL_ADDRESS = "ServerProtocol.Channel.Address";
    public static final String PAR_CHANNEL_PORT = "ServerProtocol.Channel.Port";

    private int channelID;
    private Host myself;
    /**
     * Hosts with both inbound and outbound links up, reported with NeighborUp.
     */
    private HashSet<Host> consoles;
    /**
     * Hosts whose inbound connection is currently up; this decides whether an outbound loss is
     * retried or torn down.
     */
    private HashSet<Host> incomming;
    /**
     * Hosts whose outbound link is being re-opened after a loss or failure.
     */
    private HashSet<Host> pending;

    public ServerProtocol() {
        this(null);
    }

    public ServerProtocol(Host self) {
        super();

        this.myself = self;
        this.consoles = new HashSet<>();
        this.incomming = new HashSet<>();
        this.pending = new HashSet<>();
    }

    /**
     * Initializes the server protocol by configuring the channel properties and parameters.
     * Determines the address and port to use based on the provided properties. Throws a runtime exception if
     * address or port cannot be determined or if channel creation fails.
     * Set's up the event handlers
     * @param properties the properties to configure the server protocol
     * @throws RuntimeException if there is an issue with address or port determination or channel creation.
     */
    @Override
    public void init(Properties properties) {
        Properties channelProps = new Properties();
        try {
            // Uses the same resolution order as the client: its own keys, then the global babel.*
            // keys, then the host passed to the constructor.
            if (properties.containsKey(PAR_CHANNEL_ADDRESS) && properties.containsKey(PAR_CHANNEL_PORT)) {
                // set by config file
                String address = properties.getProperty(PAR_CHANNEL_ADDRESS);
                String port = properties.getProperty(PAR_CHANNEL_PORT);

                channelProps.setProperty(TCPChannel.ADDRESS_KEY, address);
                channelProps.setProperty(TCPChannel.PORT_KEY, port);
            } else if ((properties.containsKey("babel.address") || properties.containsKey("babel.interface"))
                    && properties.containsKey("babel.port")) {
                // set globally
                if (!properties.containsKey("babel.address")) {
                    // An unknown interface name gives null, and the resulting NullPointerException
                    // is wrapped by the catch below.
                    NetworkInterface nic = NetworkInterface.getByName(properties.getProperty("babel.interface"));
                    for(InterfaceAddress ifAddr : nic.getInterfaceAddresses()) {
                        InetAddress addr = ifAddr.getAddress();
                        if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && addr.isReachable(1000)) {
                            channelProps.put(TCPChannel.ADDRESS_KEY, addr.getHostAddress());
                            break;
                        }
                    }
                } else
                    channelProps.put(TCPChannel.ADDRESS_KEY, properties.getProperty("babel.address"));

                channelProps.setProperty(TCPChannel.PORT_KEY, properties.getProperty("babel.port"));
            } else {
                // set be creator
                if (myself != null) {
                    channelProps.setProperty(TCPChannel.ADDRESS_KEY, myself.getAddress().getHostAddress());
                    channelProps.setProperty(TCPChannel.PORT_KEY, "" + myself.getPort());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot determine the interface and address to bind to", e);
        }
        // Reached when no source supplied both an address and a port, including a null constructor
        // host.
        if (!channelProps.containsKey(TCPChannel.ADDRESS_KEY) || !channelProps.containsKey(TCPChannel.PORT_KEY))
            throw new RuntimeException("Cannot determine the interface and address to bind to");

        try {
            channelID = createChannel(TCPChannel.NAME, channelProps);

            // Built from the bound address when no host was given; a bad port raises
            // NumberFormatException here, which the IOException catch does not wrap.
            if (myself == null)
                myself = new Host(InetAddress.getByName(channelProps.getProperty(TCPChannel.ADDRESS_KEY)),
                        Integer.parseInt(channelProps.getProperty(TCPChannel.PORT_KEY)));

            setMyself(myself);
            triggerNotification(new ChannelAvailableNotification(PROTOCOL_ID, PROTOCOL_NAME, channelID,
                    TCPChannel.NAME, myself));
        } catch (IOException e) {
            throw new RuntimeException("Cannot instanciate channel with: address=" +
                    channelProps.getProperty(TCPChannel.ADDRESS_KEY) + " and port="
                    + channelProps.getProperty(TCPChannel.PORT_KEY), e);
        }

        // Register channel event
        try {
            registerChannelEventHandler(channelID, OutConnectionDown.EVENT_ID,
                    (ChannelEvent e, int channelId) -> uponOutConnectionDown((OutConnectionDown) e, channelId));
            registerChannelEventHandler(channelID, OutConnectionFailed.EVENT_ID,
                    (ChannelEvent e, int channelId) -> uponOutConnectionFailed((OutConnectionFailed<?>) e, channelId));
            registerChannelEventHandler(channelID, OutConnectionUp.EVENT_ID,
                    (ChannelEvent e, int channelId) -> uponOutConnectionUp((OutConnectionUp) e, channelId));
            registerChannelEventHandler(channelID, InConnectionUp.EVENT_ID,
                    (ChannelEvent e, int channelId) -> uponInConnectionUp((InConnectionUp) e, channelId));
            registerChannelEventHandler(channelID, InConnectionDown.EVENT_ID,
                    (ChannelEvent e, int channelId) -> uponInConnectionDown((InConnectionDown) e, channelId));

        } catch (Exception e) {
            throw new RuntimeException("Error registering channel event handlers", e);
        }
    }

    @Override
    public void start() {
        if(!hasProtocolThreadStarted())
            startEventThread();
    }

    @Override
    public boolean readyToStart() {
        return true;
    }

    /**
     * The server takes no part in discovery; addContact below only logs the host.
     */
    @Override
    public boolean needsDiscovery() {
        return false;
    }

    @Override
    public void addContact(Host host) {
        logger.debug("Received information about host " + host + ": ignoring");
    }

    @Override
    public Host getContact() {
        return myself;
    }

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();

        // The client is still connected inbound, so the loss is reported with the flag true and
        // the link is re-opened.
        if (this.incomming.contains(h)) {
            if (this.consoles.contains(h)) {
                triggerNotification(new NeighborDown(h, true));
                this.consoles.remove(h);
            }
            // There is no attempt cap: each failure re-opens the link for as long as the host
            // stays in incomming.
            this.pending.add(h);
            openConnection(h);
        } else {
            if (this.consoles.contains(h)) {
                triggerNotification(new NeighborDown(h, false));
                this.consoles.remove(h);
            }
            if (this.pending.remove(h)) {
                closeConnection(h);
            }
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());

        // Handled exactly as uponOutConnectionDown, so a failed attempt retries while the inbound
        // link is up.
        if (this.incomming.contains(h)) {
            if (this.consoles.contains(h)) {
                triggerNotification(new NeighborDown(h, true));
                this.consoles.remove(h);
            }
            this.pending.add(h);
            openConnection(h);
        } else {
            if (this.consoles.contains(h)) {
                triggerNotification(new NeighborDown(h, false));
                this.consoles.remove(h);
            }
            if (this.pending.remove(h)) {
                closeConnection(h);
            }
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);

        // The outbound link is up and the inbound one still exists, so the host becomes a
        // neighbour.
        if (this.incomming.contains(h)) {
            this.pending.remove(h);
            this.consoles.add(h);
            triggerNotification(new NeighborUp(h));
        } else {
            // The inbound side went away before the link came up, so the fresh outbound connection
            // is closed at once.
            this.pending.remove(h);
            closeConnection(h);
        }
    }

    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (in) {} is up", h);

        // Skips hosts already connected or being retried, and incomming.add stops a second
        // openConnection for a host already seen.
        if (!this.consoles.contains(h) && !this.pending.contains(h)) {
            if (this.incomming.add(h)) {
                openConnection(h);
            }
        }
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection from host {} is down, cause: {}", h, event.getCause());
        // Removed first, so outbound handlers that run after this point tear the link down instead
        // of retrying.
        this.incomming.remove(h);

        // A full neighbour loses its outbound link too, and NeighborDown is raised with the flag
        // false because no reconnection follows.
        if (this.consoles.remove(h)) {
            triggerNotification(new NeighborDown(h, false));
            closeConnection(h);
            this.pending.remove(h);
        } else if (this.pending.contains(h)) {
            this.pending.remove(h);
            closeConnection(h);
        }
    }

}
