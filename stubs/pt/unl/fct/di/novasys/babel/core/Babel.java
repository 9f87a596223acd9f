// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/** The one runtime of a process: holds its protocols, starts them and carries their notifications. */
public class Babel {

    private static final Babel instance = new Babel();

    private final List<GenericProtocol> protocols = new CopyOnWriteArrayList<>();

    public static Babel getInstance() {
        return instance;
    }

    public void registerProtocol(GenericProtocol protocol) {
        protocols.add(protocol);
    }

    /** Starts each registered protocol; a DiscoverableProtocol only if it is ready to start. */
    public void start() {
        for (GenericProtocol protocol : protocols)
            if (!(protocol instanceof DiscoverableProtocol) || ((DiscoverableProtocol) protocol).readyToStart())
                protocol.start();
    }

    void deliver(ProtoNotification notification, short sourceProto) {
        for (GenericProtocol protocol : protocols)
            protocol.deliver(notification, sourceProto);
    }
}
