/*
 * Keeps a set of outbound TCP connections to hosts that discovery reports, and publishes
 * NeighborUp and NeighborDown as those connections come and go. A discovered host reaches
 * addContact, which triggers a NewHostDetectedNotification; this protocol subscribes to that
 * notification itself and opens the connection in the handler. The channel events then move each
 * host between two maps. pendingConnection holds hosts with an attempt in flight, together with
 * their attempt count. availableHosts holds hosts whose outbound connection is up. A failed or
 * dropped connection is retried until maxReconnectionAttempts is used up.
 */
package org.solrerix.babel.protocols.client;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solrerix.babel.protocols.ClientServerMembershipProtocol;
import org.solrerix.babel.protocols.server.events.NewHostDetectedNotification;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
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

public class ClientProtocol extends ClientServerMembershipProtocol {

    private final static Logger logger = LogManager.getLogger(ClientProtocol.class);

    /**
     * These have the same values as the inherited constants and hide them, so unqualified uses
     * inside this class resolve to these fields.
     */
    public final static String PROTOCOL_NAME = "Client-Server-Membership-Protocol";
    public final static short PROTOCOL_ID = 6602;

    public static final String PAR_CHANNEL_ADDRESS = "ClientProtocol.Channel.Address";
    public static final String PAR_CHANNEL_PORT = "ClientProtocol.Channel.Port";

    /**
     * The value is parsed with Integer.parseInt in init, so a non-numeric setting fails there with
     * NumberFormatException.
     */
    public static final String PAR_MAX_RECONNECTION_ATTEMPTS = "ClientProtocol.Max-Reconnection";
    public static final String DEFAULT_MAX_RECONNECTION_ATTEMPTS = "3";

    /**
     * Caps the attempts per host in one connection round; attempts are counted from 0. With 3,
     * attempts 0, 1 and 2 are made, and the failure of attempt 2 gives next_attempt 3, which is
     * not below 3, so the host is dropped.
     */
    public int maxReconnectionAttempts;

    private int channelID;
    private Host myself;
    /**
     * Hosts whose outbound connection is up; add() returning true is what gates a single
     * NeighborUp per host.
     */
    private HashSet<Host> availableHosts;
    /**
     * Hosts with an outbound attempt in flight, mapped to the current attempt number; the handlers
     * keep this map and availableHosts disjoint.
     */
    private HashMap<Host, Integer> pendingConnection;

    /**
     * With no host given, init must find the bind address and port in the properties or it throws.
     */
    public ClientProtocol() {
        this(null);
    }

    public ClientProtocol(Host self) {
        super();

        this.myself = self;
        this.availableHosts = new HashSet<>();
        this.pendingConnection = new HashMap<>();
    }

    /**
     * Initializes the client protocol by configuring the channel properties and parameters.
     * Determines the address and port to use based on the provided properties. Throws a runtime exception if
     * address or port cannot be determined or if channel creation fails.
     * Set's up the event handlers
     * Sets up notification handlers
     * @param properties the properties to configure the client protocol
     * @throws RuntimeException if there is an issue with address or port determination or channel creation.
     */
    @Override
    public void init(Properties properties) {
        // Sources are tried in order: this protocol's own keys, then the global babel.* keys, then
        // the host passed to the constructor; the first source that matches is the only one used.
        Properties channelProps = new Properties();
        try {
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
                    // NetworkInterface.getByName returns null for an unknown name; the following
                    // loop then throws NullPointerException, which the catch below wraps in a
                    // RuntimeException.
                    NetworkInterface nic = NetworkInterface.getByName(properties.getProperty("babel.interface"));
                    for(InterfaceAddress ifAddr : nic.getInterfaceAddresses()) {
                        InetAddress addr = ifAddr.getAddress();
                        // Takes the first IPv4, non-loopback address that answers within 1000 ms;
                        // if none qualifies, no address is set and the check after the try throws.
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
        // Also covers the constructor branch when myself is null and no keys matched, since
        // nothing was set in that case.
        if (!channelProps.containsKey(TCPChannel.ADDRESS_KEY) || !channelProps.containsKey(TCPChannel.PORT_KEY))
            throw new RuntimeException("Cannot determine the interface and address to bind to");

        try {
            channelID = createChannel(TCPChannel.NAME, channelProps);

            // myself is derived only after the channel has been created. A non-numeric port
            // surfaces here as NumberFormatException, which is not an IOException and so is not
            // wrapped by the catch below.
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

        // Read after the channel exists; a missing key falls back to the default of 3.
        maxReconnectionAttempts =
                Integer.parseInt(properties.getProperty(PAR_MAX_RECONNECTION_ATTEMPTS, DEFAULT_MAX_RECONNECTION_ATTEMPTS));

        // Subscribe to new host notifications
        try {
            // addContact triggers this notification type, so the connection work runs in this
            // handler rather than inside addContact.
            subscribeNotification(NewHostDetectedNotification.NOTIFICATION_ID,
                    (ProtoNotification t, short id) -> uponNewHostDetectedNotification((NewHostDetectedNotification) t, id));
        } catch (HandlerRegistrationException e) {
            throw new RuntimeException("Error registering protocol handlers", e);
        }

        // Register channel event
        try {
            // Each lambda casts the generic ChannelEvent to the type registered for its event id.
            registerChannelEventHandler(channelID, OutConnectionDown.EVENT_ID, (ChannelEvent event, int channelId) ->
                    uponOutConnectionDown((OutConnectionDown) event, channelId));
            registerChannelEventHandler(channelID, OutConnectionFailed.EVENT_ID, (ChannelEvent e, int channelId) ->
                    uponOutConnectionFailed((OutConnectionFailed<?>) e, channelId));
            registerChannelEventHandler(channelID, OutConnectionUp.EVENT_ID, (ChannelEvent e, int channelId) ->
                    uponOutConnectionUp((OutConnectionUp) e, channelId));
            registerChannelEventHandler(channelID, InConnectionUp.EVENT_ID, (ChannelEvent e, int channelId) ->
                    uponInConnectionUp((InConnectionUp) e, channelId));
            registerChannelEventHandler(channelID, InConnectionDown.EVENT_ID, (ChannelEvent e, int channelId) ->
                    uponInConnectionDown((InConnectionDown) e, channelId));
        } catch (Exception e) {
            throw new RuntimeException("Error registering channel event handlers", e);
        }
    }

    // trata da notificacao de novos hosts
    public void uponNewHostDetectedNotification(NewHostDetectedNotification notification, short sourceProto) {
        Host h = notification.getHost();
        // A host that is already connected or already being tried is ignored, so repeated
        // discovery of one host opens no extra connection.
        if (!availableHosts.contains(h) && !pendingConnection.containsKey(h)) {
            logger.debug("attempting to extablish a connection to " + h);

            // Attempt 0 starts a new round; a later failure is counted against
            // maxReconnectionAttempts from here.
            pendingConnection.put(h, 0);
            openConnection(h);
        }
    }

    @Override
    public void start() {
        // Guards against starting a second event thread if start is called again.
        if(!hasProtocolThreadStarted())
            startEventThread();
    }

    @Override
    public boolean readyToStart() {
        return true;
    }

    /**
     * Asks to be fed discovered hosts while not being offered to others through discovery.
     */
    @Override
    public boolean needsDiscovery() {
        return true;
    }

    @Override
    public boolean isDiscoverable() {
        return false;
    }

    /**
     * Called when a new host is discovered.
     * A notification is triggered so that this protocol attempts to
     * establish a connection with the discovered host.
     * @param host discovered host to be added to this protocol
     */
    @Override
    public void addContact(Host host) {
        // Only triggers the notification; the duplicate checks and openConnection happen in
        // uponNewHostDetectedNotification.
        synchronized (this) {
            logger.debug("Discovered a new host: " + host + " trying to add it.");
            triggerNotification(new NewHostDetectedNotification(host));
        }

    }

    @Override
    public Host getContact() {
        return myself;
    }

    private void uponOutConnectionDown(OutConnectionDown event, int channelId) {
        Host h = event.getNode();
        // remove returns the attempt number when the host was mid-attempt, or null when it was not
        // pending.
        Integer attempt = this.pendingConnection.remove(h);

        if (attempt != null) {
            int next_attempt = attempt + 1;
            // A drop during an attempt counts as a failed attempt; once the cap is reached, the
            // host is left out of both collections.
            if (next_attempt < this.maxReconnectionAttempts) {
                this.pendingConnection.put(h, next_attempt);
                openConnection(h);
            }
            return;
        }

        // The host was connected, so NeighborDown is raised with a flag that matches whether a new
        // round follows; the round starts at attempt 0.
        if (this.availableHosts.remove(h)) {
            triggerNotification(new NeighborDown(h, this.maxReconnectionAttempts > 0));
            if (this.maxReconnectionAttempts > 0) {
                this.pendingConnection.put(h, 0);
                openConnection(h);
            }
        }
    }

    private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());

        // Uses the same attempt counting as uponOutConnectionDown.
        Integer attempt = this.pendingConnection.remove(h);

        if (attempt != null) {
            int next_attempt = attempt + 1;
            if (next_attempt < this.maxReconnectionAttempts) {
                this.pendingConnection.put(h, next_attempt);
                openConnection(h);
            }
        } else if (this.availableHosts.remove(h)) {
            if (this.maxReconnectionAttempts > 0) {
                triggerNotification(new NeighborDown(h, true));
                this.pendingConnection.put(h, 0);
                openConnection(h);
            }
        }
    }

    private void uponOutConnectionUp(OutConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (out) {} is up", h);

        // Clears any in-flight attempt, so a later drop is handled as the loss of an established
        // connection.
        this.pendingConnection.remove(h);

        // NeighborUp is raised only the first time the host becomes available.
        if (this.availableHosts.add(h))
            triggerNotification(new NeighborUp(h));

    }

    /**
     * Inbound connections are only logged here; membership follows outbound connections alone.
     */
    private void uponInConnectionUp(InConnectionUp event, int channelId) {
        Host h = event.getNode();
        logger.trace("Host (in) {} is up", h);
    }

    private void uponInConnectionDown(InConnectionDown event, int channelId) {
        Host h = event.getNode();
        logger.trace("Connection from host {} is down, cause: {}", h, event.getCause());
    }
}
