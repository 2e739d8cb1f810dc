/*
 * Static, mutable and unlocked: every client in the process reads and changes the same list and
 * the same redirect address.
 */
package app.signaling;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The server addresses shared by every client: connect() uses the first of hosts, and a redirect
 * from the server is kept in serverAddress.
 */
public class HostList {
    public static final List<SocketAddress> hosts = new ArrayList<>();
    public static SocketAddress serverAddress;
}
