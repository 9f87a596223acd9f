// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.protocols.general.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/** A protocol opened a channel, bound at the host it names. */
public class ChannelAvailableNotification extends ProtoNotification {

    public static final short NOTIFICATION_ID = 103;

    private final short protoId;
    private final String protoName;
    private final int channelId;
    private final String channelName;
    private final Host host;

    public ChannelAvailableNotification(short protoId, String protoName, int channelId, String channelName, Host host) {
        super(NOTIFICATION_ID);
        this.protoId = protoId;
        this.protoName = protoName;
        this.channelId = channelId;
        this.channelName = channelName;
        this.host = host;
    }

    @Override
    public String toString() {
        return protoName + " (" + protoId + ") channel " + channelId + " " + channelName + " at " + host;
    }
}
