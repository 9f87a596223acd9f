// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.core;

import pt.unl.fct.di.novasys.network.data.Host;

/** A protocol that Babel's discovery starts when ready and tells of the hosts it finds. */
public abstract class DiscoverableProtocol extends GenericProtocol {

    private Host myself;

    public DiscoverableProtocol(String protoName, short protoId) {
        super(protoName, protoId);
    }

    /** The host this protocol is reached at, which discovery announces. */
    protected void setMyself(Host myself) {
        this.myself = myself;
    }

    public abstract boolean readyToStart();

    public abstract boolean needsDiscovery();

    public abstract void addContact(Host host);

    public abstract Host getContact();

    public boolean isDiscoverable() {
        return myself != null;
    }
}
