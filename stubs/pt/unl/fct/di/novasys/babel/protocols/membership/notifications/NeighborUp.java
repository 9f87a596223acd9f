// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/** A membership protocol took the host in as a neighbour. */
public class NeighborUp extends ProtoNotification {

    public static final short NOTIFICATION_ID = 101;

    private final Host neighbor;

    public NeighborUp(Host neighbor) {
        super(NOTIFICATION_ID);
        this.neighbor = neighbor;
    }

    public Host getNeighbor() { return neighbor; }
}
