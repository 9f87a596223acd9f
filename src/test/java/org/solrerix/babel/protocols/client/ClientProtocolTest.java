package org.solrerix.babel.protocols.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.solrerix.babel.protocols.Neighbors.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.solrerix.babel.protocols.Neighbors;

class ClientProtocolTest {

    @Test
    void keepsAConnectionToEachContactAndGivesUpOnARefusingOne() throws Exception {
        Neighbors neighbors = new Neighbors();
        ClientProtocol client = start(new ClientProtocol(), props("babel.address", "127.0.0.1", "babel.port", "46101"));

        try (ServerSocket server = listen(46102)) {
            client.addContact(host(46102));
            Socket first = server.accept();
            neighbors.await("up", host(46102), 1);

            // A contact that is already connected must get no second connection, so an accept
            // given 500 ms has to time out.
            client.addContact(host(46102));
            server.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, server::accept, "a connected host is connected once");

            // Closing from the server side makes the client report reconnecting and connect again,
            // so the next accept succeeds and up is counted a second time.
            first.close();
            neighbors.await("reconnecting", host(46102), 1);
            server.setSoTimeout(10_000);
            server.accept();
            neighbors.await("up", host(46102), 2);
        }

        client.addContact(host(46103));
        Thread.sleep(500); // its three attempts are refused at once
        try (ServerSocket late = listen(46103)) {
            late.setSoTimeout(500);
            // Once given up, the client does not retry even after a listener appears; only a new
            // addContact connects.
            assertThrows(SocketTimeoutException.class, late::accept, "a refusing host is given up");
            client.addContact(host(46103));
            late.setSoTimeout(10_000);
            Socket connection = late.accept();
            neighbors.await("up", host(46103), 1);

            // With no reconnection attempts allowed, the next loss is reported as down rather than
            // reconnecting.
            client.maxReconnectionAttempts = 0;
            connection.close();
            neighbors.await("down", host(46103), 1);
        }
    }

    @Test
    void initBindsWhereItsPropertiesSay() throws Exception {
        // Both channel keys give the channel host, 46112; the channel port alone falls back to the
        // babel pair, 46113; empty properties use the constructor's host, 46115.
        Properties both = props("babel.address", "127.0.0.1", "babel.port", "46111",
                ClientProtocol.PAR_CHANNEL_ADDRESS, "127.0.0.1", ClientProtocol.PAR_CHANNEL_PORT, "46112");
        assertEquals(host(46112), initialised(new ClientProtocol(), both).getContact());

        Properties one = props("babel.address", "127.0.0.1", "babel.port", "46113", ClientProtocol.PAR_CHANNEL_PORT, "46114");
        assertEquals(host(46113), initialised(new ClientProtocol(), one).getContact());

        assertEquals(host(46115), initialised(new ClientProtocol(host(46115)), new Properties()).getContact());

        // No address anywhere fails init with this message; a non-numeric attempt count fails it
        // with NumberFormatException.
        RuntimeException none = assertThrows(RuntimeException.class, () -> new ClientProtocol().init(new Properties()));
        assertEquals("Cannot determine the interface and address to bind to", none.getMessage());

        assertThrows(NumberFormatException.class, () -> new ClientProtocol().init(props("babel.address", "127.0.0.1",
                "babel.port", "46116", ClientProtocol.PAR_MAX_RECONNECTION_ATTEMPTS, "three")));
    }

    private static ClientProtocol initialised(ClientProtocol client, Properties properties) {
        client.init(properties);
        return client;
    }
}
