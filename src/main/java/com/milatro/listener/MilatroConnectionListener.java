/*
 * A callback interface whose methods return nothing and have no default bodies, so an implementer
 * must supply all of them. Two incoming-call methods sit side by side: onIncomingCall hands over a
 * MilatroCall, and onIncomingCall2 hands over a room-based MilatroCall2 that the callee answers or
 * rejects.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/**
 * Told of a client's connection and of what arrives outside any conversation: calls, custom and
 * topic messages.
 */
public interface MilatroConnectionListener {
    /**
     * @param isReconnecting true when the client logged in again with the session it already had
     */
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onIncomingCall(MilatroCall call);

    void onIncomingCall2(MilatroCall2 call);

    void onCustomMessage(String from, JSONObject message);

    void onTopicMessage(String from, JSONObject message);
}
