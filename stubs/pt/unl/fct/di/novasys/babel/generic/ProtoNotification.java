// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.generic;

/** A notification that one protocol raises for every protocol subscribed to its id. */
public abstract class ProtoNotification {

    private final short id;

    public ProtoNotification(short id) { this.id = id; }

    public short getId() { return id; }
}
