/*
 * Gives the client and server membership protocols one shared Babel protocol name and identifier,
 * so both register under the same identity.
 */
package org.solrerix.babel.protocols;

import pt.unl.fct.di.novasys.babel.core.DiscoverableProtocol;

public abstract class ClientServerMembershipProtocol extends DiscoverableProtocol {

    public final static String PROTOCOL_NAME = "Client-Server-Membership-Protocol";
    public final static short PROTOCOL_ID = 6602;

    public ClientServerMembershipProtocol() {
        super(PROTOCOL_NAME, PROTOCOL_ID);
    }
}
