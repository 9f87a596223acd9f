// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.channel.ChannelEvent;
import pt.unl.fct.di.novasys.network.data.Host;

/** An established outgoing connection to the node was ended by the far side. */
public class OutConnectionDown extends ChannelEvent {

    public static final short EVENT_ID = 2;

    private final Host node;

    public OutConnectionDown(Host node) {
        super(EVENT_ID);
        this.node = node;
    }

    public Host getNode() { return node; }
}
