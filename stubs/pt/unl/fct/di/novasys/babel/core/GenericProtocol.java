// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.channel.tcp.TCPChannel;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A protocol with one event thread: its channel events and the notifications it subscribed to are
 * queued and handled one at a time, in arrival order; those that arrive before the thread starts wait.
 */
public abstract class GenericProtocol {

    public interface ChannelEventHandler {
        void handle(ChannelEvent event, int channelId);
    }

    public interface NotificationHandler {
        void handle(ProtoNotification notification, short sourceProto);
    }

    private final String protoName;
    private final short protoId;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<TCPChannel> channels = new ArrayList<>();
    private final Map<String, ChannelEventHandler> channelHandlers = new ConcurrentHashMap<>();
    private final Map<Short, NotificationHandler> notificationHandlers = new ConcurrentHashMap<>();
    private Thread eventThread;

    public GenericProtocol(String protoName, short protoId) {
        this.protoName = protoName;
        this.protoId = protoId;
    }

    public abstract void init(Properties props) throws HandlerRegistrationException;

    public void start() {
        startEventThread();
    }

    protected synchronized boolean hasProtocolThreadStarted() {
        return eventThread != null;
    }

    /** Starts the event thread, once. */
    protected synchronized void startEventThread() {
        if (eventThread != null)
            return;
        eventThread = new Thread(() -> {
            while (true) {
                try {
                    queue.take().run();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, protoName);
        eventThread.start();
    }

    /** Opens a channel (only TCPChannel.NAME is known) and returns its id within this protocol. */
    protected synchronized int createChannel(String channelName, Properties props) throws IOException {
        if (!TCPChannel.NAME.equals(channelName))
            throw new IllegalArgumentException("Unknown channel: " + channelName);
        int channelId = channels.size();
        channels.add(new TCPChannel(props, event -> queue.add(() -> {
            ChannelEventHandler handler = channelHandlers.get(channelId + ":" + event.getId());
            if (handler != null)
                handler.handle(event, channelId);
        })));
        return channelId;
    }

    protected void registerChannelEventHandler(int channelId, short eventId, ChannelEventHandler handler)
            throws HandlerRegistrationException {
        if (channelHandlers.putIfAbsent(channelId + ":" + eventId, handler) != null)
            throw new HandlerRegistrationException("Event " + eventId + " of channel " + channelId + " has a handler");
    }

    protected void subscribeNotification(short notificationId, NotificationHandler handler)
            throws HandlerRegistrationException {
        if (notificationHandlers.putIfAbsent(notificationId, handler) != null)
            throw new HandlerRegistrationException("Notification " + notificationId + " has a handler");
    }

    /** Hands the notification to every registered protocol subscribed to its id, this one included. */
    protected void triggerNotification(ProtoNotification notification) {
        Babel.getInstance().deliver(notification, protoId);
    }

    void deliver(ProtoNotification notification, short sourceProto) {
        NotificationHandler handler = notificationHandlers.get(notification.getId());
        if (handler != null)
            queue.add(() -> handler.handle(notification, sourceProto));
    }

    /** Opens a connection to peer on this protocol's first channel. */
    protected void openConnection(Host peer) {
        channels.get(0).openConnection(peer);
    }

    protected void closeConnection(Host peer) {
        channels.get(0).closeConnection(peer);
    }
}
