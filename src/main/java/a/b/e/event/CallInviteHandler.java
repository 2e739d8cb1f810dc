/*
 * Runs on the client's executor. It drops an invite whose call id is already in the client's
 * string-keyed call map; otherwise it builds the call from the required ids, numbers and room
 * credentials plus the optional video flag, aliases and custom data.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * Turns an incoming room call invite into a MilatroCall2 and hands it to the connection listener.
 */
public class CallInviteHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient milatroClient, ServicePacket packet) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.requireString("callId");
                    // A repeated callId returns before any other field is read, so no second
                    // incoming-call event is raised for it.
                    if (milatroClient.getCalls2ByStringId().get(callId) != null) {
                        return;
                    }
                    String fromNumber = packet.requireString("fromNumber");
                    String toNumber = packet.requireString("toNumber");
                    // The optional fields are read straight from packet.json with defaults (false
                    // for video, an empty string for the rest), so a missing key never throws. The
                    // null check covers a packet with no JSON at all.
                    boolean isVideoCall = packet.json != null ? packet.json.optBoolean("video", false) : false;
                    String fromAlias = packet.json != null ? packet.json.optString("fromAlias", "") : "";
                    String toAlias = packet.json != null ? packet.json.optString("toAlias", "") : "";
                    String customData = packet.json != null ? packet.json.optString("customDataFromYourServer", "") : "";
                    // Both room fields are read before the call is constructed, so a failure
                    // reading either one leaves nothing built or reported.
                    String roomId = packet.requireString("roomId");
                    String roomToken = packet.requireString("roomToken");
                    MilatroCall2 milatroCall = new MilatroCall2(milatroClient, callId, fromNumber, toNumber);
                    milatroCall.setVideoCall(isVideoCall);
                    milatroCall.setFromAlias(fromAlias);
                    milatroCall.setToAlias(toAlias);
                    milatroCall.setRoomId(roomId);
                    milatroCall.setRoomToken(roomToken);
                    milatroCall.setCustomData(customData);
                    MilatroConnectionListener connectionListener = milatroClient.getConnectionListener();
                    if (connectionListener != null) {
                        // Without a connection listener, the call object is built and then
                        // dropped.
                        connectionListener.onIncomingCall2(milatroCall);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
