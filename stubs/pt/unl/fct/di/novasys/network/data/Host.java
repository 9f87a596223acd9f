// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.network.data;

import java.net.InetAddress;
import java.util.Objects;

/** A host's address and port; two hosts are equal when both are. */
public final class Host {

    private final InetAddress address;
    private final int port;

    public Host(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public InetAddress getAddress() { return address; }

    public int getPort() { return port; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Host && ((Host) o).port == port && ((Host) o).address.equals(address);
    }

    @Override
    public int hashCode() { return Objects.hash(address, port); }

    @Override
    public String toString() { return address.getHostAddress() + ":" + port; }
}
