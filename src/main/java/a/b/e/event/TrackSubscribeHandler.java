/*
 * Finishes a video track subscribe request. The requestId selects a StatusListener from
 * RequestRegistry.statusListeners. On r == 0 the track named by serverTrackId, in the room named
 * by roomId, is re-keyed by the server's peer connection id and subscribed with the client's
 * context, then onSuccess runs. Any other r reports onError, using the server's message when one
 * is present.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Xử lý kết quả subscribe video track
 *
 */
public class TrackSubscribeHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();

                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    // The listener is only looked up here, never removed, and may be null, so each
                    // callback below checks it first.
                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);

                    if (r == 0) {
                        String serverTrackId = packet.requireString("serverTrackId");
                        String serverPcId = packet.requireString("serverPcId");
                        String roomId = packet.requireString("roomId");
                        MilatroRoom room = client.getRooms().get(roomId);
                        // An unknown roomId returns without calling the listener, so the request
                        // gets neither onSuccess nor onError.
                        if (room == null) return;
                        MilatroVideoTrack track = room.getTracks().get(serverTrackId);
                        if (track != null) {
                            // The track is re-keyed. It is removed under serverTrackId and put
                            // back under track.getCallId(), which is read after serverPcId is set.
                            room.getTracks().remove(serverTrackId);
                            track.setCallId(serverPcId);
                            room.getTracks().put(track.getCallId(), track);

                            // subscribe runs only after the re-key, so the track is already stored
                            // under its new key.
                            track.subscribe(client.getContext());
                        }

                        // onSuccess is called even when no track matched serverTrackId.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            String message = "Failed to subscribe the video track";
                            JSONObject jsonObject = packet.json;
                            if (jsonObject != null) {
                                // The server's "message" field replaces the default text, and
                                // optString keeps the default when that field is absent.
                                message = jsonObject.optString("message", message);
                            }
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
