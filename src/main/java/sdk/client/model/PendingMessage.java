/*
 * Pairs two immutable strings, a message type and its JSON text, held in a client queue until they
 * are used.
 */
package sdk.client.model;

/**
 * A call-signaling message ("sdp" or another type, with its JSON data as text) kept until the
 * call can take it.
 */
public class PendingMessage {
    public final String type;
    public final String data;

    public PendingMessage(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
