// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.channel;

/** Something that happened on a channel, handed to the handler registered for its id. */
public abstract class ChannelEvent {

    private final short id;

    public ChannelEvent(short id) { this.id = id; }

    public short getId() { return id; }
}
