/*
 * Holds one ICE server's address and login as three final strings, set once by the constructor and
 * never changed afterwards.
 */
package sdk.core.media;

/**
 * A STUN or TURN server, as the server lists it: "urls", "username" and "credential".
 */
public class IceServer {
    public final String url;
    public final String username;
    public final String password;

    public IceServer(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
