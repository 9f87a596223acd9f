// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.channel.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Connections without messages over plain sockets. Each outgoing connection first sends this
 * channel's listening host (address, then port), which the far side names in its In* events.
 */
public class TCPChannel {

    public static final String NAME = "TCPChannel";
    public static final String ADDRESS_KEY = "address";
    public static final String PORT_KEY = "port";

    private final Host self;
    private final ServerSocket listener;
    private final Consumer<ChannelEvent> events;
    /** Outgoing sockets, connecting or connected, by the host they go to. */
    private final Map<Host, Socket> out = new HashMap<>();

    /** Binds at the address and port in props; events go to the given consumer. */
    public TCPChannel(Properties props, Consumer<ChannelEvent> events) throws IOException {
        this.self = new Host(InetAddress.getByName(props.getProperty(ADDRESS_KEY)),
                Integer.parseInt(props.getProperty(PORT_KEY)));
        this.listener = new ServerSocket(self.getPort(), 50, self.getAddress());
        this.events = events;
        daemon(this::accept);
    }

    /** Connects to peer without blocking; does nothing while a connection to peer is open or opening. */
    public synchronized void openConnection(Host peer) {
        Socket socket = new Socket();
        if (out.putIfAbsent(peer, socket) == null)
            daemon(() -> connect(peer, socket));
    }

    /** Closes the outgoing connection to peer; no event is raised for it. */
    public synchronized void closeConnection(Host peer) {
        Socket socket = out.remove(peer);
        if (socket != null)
            close(socket);
    }

    private void connect(Host peer, Socket socket) {
        try {
            socket.connect(new InetSocketAddress(peer.getAddress(), peer.getPort()));
            DataOutputStream header = new DataOutputStream(socket.getOutputStream());
            header.writeUTF(self.getAddress().getHostAddress());
            header.writeInt(self.getPort());
            header.flush();
        } catch (IOException e) {
            close(socket);
            raiseIfOpen(peer, socket, new OutConnectionFailed<>(peer, e), true);
            return;
        }
        if (raiseIfOpen(peer, socket, new OutConnectionUp(peer), false)) {
            waitForEnd(socket);
            raiseIfOpen(peer, socket, new OutConnectionDown(peer), true);
        }
    }

    /** Raises the event if socket is still peer's outgoing one (not closed here), dropping it if asked. */
    private synchronized boolean raiseIfOpen(Host peer, Socket socket, ChannelEvent event, boolean drop) {
        if (out.get(peer) != socket)
            return false;
        if (drop)
            out.remove(peer);
        events.accept(event);
        return true;
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = listener.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Host peer;
        try {
            DataInputStream header = new DataInputStream(socket.getInputStream());
            peer = new Host(InetAddress.getByName(header.readUTF()), header.readInt());
        } catch (IOException e) {
            close(socket);
            return;
        }
        events.accept(new InConnectionUp(peer));
        events.accept(new InConnectionDown(peer, waitForEnd(socket)));
    }

    /** Blocks until the far side ends the connection; returns the error that ended it, if any. */
    private static IOException waitForEnd(Socket socket) {
        try (InputStream in = socket.getInputStream()) {
            while (in.read() != -1);
            return null;
        } catch (IOException e) {
            return e;
        } finally {
            close(socket);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }
}
