/*
 * Handles the server's reply to a video-track publish on the executor. The pending track sits in
 * client.getVideoTracks() and the caller's StatusListener in RequestRegistry.statusListeners, both
 * keyed by the packet's requestId. On r == 0 the track takes the server's ids and is published
 * before onSuccess runs. Otherwise onError receives r and a message.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishTrackHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    StatusListener callback = RequestRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        MilatroVideoTrack track = client.getVideoTracks().get(requestId);
                        // The pending track is removed before the server ids are read, so a
                        // missing field that throws below still leaves it out of the map.
                        client.getVideoTracks().remove(requestId);

                        final String serverTrackId = packet.requireString("serverTrackId");
                        final String roomId = packet.requireString("roomId");
                        final String serverPcId = packet.requireString("serverPcId");

                        // Worked case: a reply with serverTrackId t1, roomId r1 and serverPcId p1
                        // gives the track trackId t1, roomId r1 and callId p1, plus the client's
                        // own userId, before publish runs.
                        if (track != null) {
                            track.setUserId(client.getUserId());
                            track.setRoomId(roomId);
                            track.setTrackId(serverTrackId);
                            track.setCallId(serverPcId);
                            track.publish(client.getContext());
                        }

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        // The default text is kept when the packet has no parsed JSON or no
                        // message field.
                        String message = "Failed to publish the video track";
                        JSONObject json = packet.json;
                        if (json != null) {
                            message = json.optString("message", message);
                        }
                        callback.onError(new MilatroError(r, message));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
