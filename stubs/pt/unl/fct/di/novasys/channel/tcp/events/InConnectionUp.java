// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

/** A node connected in and told its listening host. */
public class InConnectionUp extends ChannelEvent {

    public static final short EVENT_ID = 4;

    private final Host node;

    public InConnectionUp(Host node) {
        super(EVENT_ID);
        this.node = node;
    }

    public Host getNode() { return node; }
}
