// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/** A membership protocol lost the host as a neighbour; whether it reconnects is not kept here. */
public class NeighborDown extends ProtoNotification {

    public static final short NOTIFICATION_ID = 102;

    private final Host neighbor;

    public NeighborDown(Host neighbor, boolean reconnecting) {
        super(NOTIFICATION_ID);
        this.neighbor = neighbor;
    }

    public Host getNeighbor() { return neighbor; }
}
