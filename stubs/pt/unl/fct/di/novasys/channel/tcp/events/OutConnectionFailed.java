// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

/** An outgoing connection to the node could not be made; T is the type of the cause. */
public class OutConnectionFailed<T extends Throwable> extends ChannelEvent {

    public static final short EVENT_ID = 3;

    private final Host node;
    private final T cause;

    public OutConnectionFailed(Host node, T cause) {
        super(EVENT_ID);
        this.node = node;
        this.cause = cause;
    }

    public Host getNode() { return node; }

    public T getCause() { return cause; }
}
