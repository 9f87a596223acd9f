// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

/** An incoming connection from the node ended; the cause is null when the node closed it. */
public class InConnectionDown extends ChannelEvent {

    public static final short EVENT_ID = 5;

    private final Host node;
    private final Throwable cause;

    public InConnectionDown(Host node, Throwable cause) {
        super(EVENT_ID);
        this.node = node;
        this.cause = cause;
    }

    public Host getNode() { return node; }

    public Throwable getCause() { return cause; }
}
