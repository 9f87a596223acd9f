// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/** A membership protocol lost the host as a neighbour, and says whether it is reconnecting to it. */
public class NeighborDown extends ProtoNotification {

    public static final short NOTIFICATION_ID = 102;

    private final Host neighbor;
    private final boolean reconnecting;

    public NeighborDown(Host neighbor, boolean reconnecting) {
        super(NOTIFICATION_ID);
        this.neighbor = neighbor;
        this.reconnecting = reconnecting;
    }

    public Host getNeighbor() { return neighbor; }

    public boolean isReconnecting() { return reconnecting; }
}
