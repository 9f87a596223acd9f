/*
 * Wraps a newly detected Host in a Babel protocol notification that subscribers receive by its
 * fixed id.
 */
package org.solrerix.babel.protocols.server.events;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class NewHostDetectedNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 6600;

    private final Host h;

    public NewHostDetectedNotification(Host h) {
        // Tags the notification with its fixed type id.
        super(NOTIFICATION_ID);
        this.h = h;
    }

    public Host getHost() { return h; }
}
