package sdk.shared.util.strings;

import app.protocol.ServicePacket;

import org.webrtc.MediaConstraints;

import java.util.List;

/**
 * Small helpers for building strings, packets and media constraints.
 */
public class MessageHelper {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Puts the request id under requestKey and the value under key.
     */
    public static void putRequestAndKey(int requestId, ServicePacket packet, String requestKey, String key, String value) {
        packet.put(requestKey, requestId);
        packet.put(key, value);
    }

    public static void addConstraint(String key, String value, List<MediaConstraints.KeyValuePair> constraints) {
        constraints.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
