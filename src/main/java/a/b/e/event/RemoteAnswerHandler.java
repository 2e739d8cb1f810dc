/*
 * Applies the server's SDP answer to a local video track on the executor. It reads the track and
 * room ids and a data object holding sdp, and builds an ANSWER SessionDescription from it. It then
 * finds the room in client.getRooms() and the track within that room, and applies the answer with
 * a VideoTrackSdpObserver.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.webrtc.VideoTrackSdpObserver;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class RemoteAnswerHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String localTrackId = packet.requireString("localTrackId");
                    String roomId = packet.requireString("roomId");
                    String serverPcId = packet.requireString("serverPeerConnectionId");
                    JSONObject data = (JSONObject) packet.get("data");
                    String type = data.getString("type");
                    String sdp = data.getString("sdp");

                    // The description is always built as ANSWER; the type read from data does not
                    // select it.
                    SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    MilatroRoom room = client.getRooms().get(roomId);
                    // An unknown room, or an unknown track within the room, ends the handler
                    // without any callback.
                    if (room == null)
                        return;
                    MilatroVideoTrack videoTrack = room.getTracks().get(localTrackId);
                    if (videoTrack != null) {
                        videoTrack.applyRemoteDescription(remoteSdp, new VideoTrackSdpObserver(videoTrack, false));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
