/*
 * Runs ServerProtocol against a ClientProtocol and against a hand-made peer in this JVM's single
 * Babel runtime. One Neighbors recorder, made once for the class, collects notifications from
 * every protocol, so each test uses its own ports.
 */
package org.solrerix.babel.protocols.server;

import static org.solrerix.babel.protocols.Neighbors.*;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solrerix.babel.protocols.Neighbors;
import org.solrerix.babel.protocols.client.ClientProtocol;

class ServerProtocolTest {

    static Neighbors neighbors;

    @BeforeAll
    static void listenForNeighbors() throws Exception {
        neighbors = new Neighbors();
    }

    @Test
    void clientAndServerMeet() throws Exception {
        start(new ServerProtocol(), props("babel.address", "127.0.0.1", "babel.port", "46201"));
        ClientProtocol client = start(new ClientProtocol(), props("babel.address", "127.0.0.1", "babel.port", "46202"));

        client.addContact(host(46201));
        // Both sides report to the same recorder: the client names the server at 46201, the server
        // names the client at 46202.
        neighbors.await("up", host(46201), 1);
        neighbors.await("up", host(46202), 1);
    }

    @Test
    void aHostIsANeighbourWhileItsConnectionAndTheOneBackAreUp() throws Exception {
        start(new ServerProtocol(), props(ServerProtocol.PAR_CHANNEL_ADDRESS, "127.0.0.1",
                ServerProtocol.PAR_CHANNEL_PORT, "46211"));
        try (ServerSocket console = listen(46212); Socket in = new Socket("127.0.0.1", 46211)) {
            DataOutputStream hello = new DataOutputStream(in.getOutputStream());
            hello.writeUTF("127.0.0.1");
            hello.writeInt(46212);
            hello.flush();

            Socket back = console.accept();
            neighbors.await("up", host(46212), 1);

            // Losing only the connection back is reported as reconnecting, and the server connects
            // again.
            back.close();
            neighbors.await("reconnecting", host(46212), 1);
            back = console.accept();
            neighbors.await("up", host(46212), 2);

            // Closing the incoming connection ends the neighbour as down, not reconnecting.
            in.close();
            neighbors.await("down", host(46212), 1);
            back.setSoTimeout(10_000);
            back.getInputStream().readAllBytes(); // returns once the server closes its connection back
        }
    }
}
