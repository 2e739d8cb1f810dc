/*
 * Completes a pending outgoing call when the server answers its create request. On the executor it
 * finds the call stored under the packet's requestId in client.getCalls2ById(). When r == 0 it
 * copies the server's call id, room id and room token onto that call, joins the video room,
 * re-indexes the call by its string callId and tells the listener the call is CALLING. Any other r
 * goes to the listener's onError instead.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideo;

import org.json.JSONException;
import org.json.JSONObject;

public class CallCreateHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    MilatroCall2 call = client.getCalls2ById().get(requestId);
                    // A requestId with no pending call is ignored, so a late or repeated reply
                    // does nothing.
                    if (call == null)
                        return;
                    MilatroCall2.MilatroCallListener milatroCallListener = call.getListener();

                    if (r == 0) {
                        String callId = packet.requireString("callId");
                        String roomId = packet.requireString("roomId");
                        String roomToken = packet.requireString("roomToken");

                        call.setCallId(callId);
                        call.setRoomId(roomId);
                        call.setRoomToken(roomToken);

                        // The room id and token are set first, so the call handed to joinVideoRoom
                        // already carries them.
                        MilatroVideo.joinVideoRoom(client, call);

                        client.getCalls2ByStringId().put(callId, call);

                        if (milatroCallListener != null) {
                            // dang goi
                            milatroCallListener.onSignalingStateChange(call, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                        }
                    } else if (milatroCallListener != null) {
                        String message = "";
                        JSONObject json = packet.json;
                        if (json != null) {
                            // The error text defaults to an empty string when the packet has no
                            // parsed JSON or no message field.
                            message = json.optString("message", message);
                        }
                        milatroCallListener.onError(call, r, message);
                    }
                    // The numeric-id entry is removed after either branch, so on success the call
                    // stays reachable only by callId; a JSONException thrown above skips this
                    // removal.
                    client.getCalls2ById().remove(requestId);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
