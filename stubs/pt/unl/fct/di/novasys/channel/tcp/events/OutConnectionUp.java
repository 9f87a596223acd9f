// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

/** An outgoing connection to the node is established. */
public class OutConnectionUp extends ChannelEvent {

    public static final short EVENT_ID = 1;

    private final Host node;

    public OutConnectionUp(Host node) {
        super(EVENT_ID);
        this.node = node;
    }

    public Host getNode() { return node; }
}
