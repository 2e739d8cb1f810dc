/*
 * Hands each ICE candidate packet to the client's executor. The executor parses the packet, finds
 * the room by roomId and its track by localTrackId, then queues the candidate on that track. The
 * candidate comes as a JSON string in the data field. That string is parsed a second time to get
 * sdpMid, sdpMLineIndex and candidate.
 */
package a.b.e.event;

import sdk.core.media.IceCandidateData;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

public class IceCandidateHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();

                try {
                    String localTrackId = packet.requireString("localTrackId");
                    String data = packet.requireString("data");
                    JSONObject iceCandidate = new JSONObject(data);
                    String roomId = packet.requireString("roomId");
                    MilatroRoom room = client.getRooms().get(roomId);
                    // A candidate for a room the client does not hold is dropped without any
                    // trace.
                    if (room == null) {
                        return;
                    }

                    MilatroVideoTrack track = room.getTracks().get(localTrackId);
                    // So is one for a track the room does not hold.
                    if (track == null) {
                        return;
                    }
                    track.queueIceCandidate(new IceCandidateData(iceCandidate.getString("sdpMid"), iceCandidate.getInt("sdpMLineIndex"), iceCandidate.getString("candidate")));
                } catch (JSONException e) {
                    // A missing field or malformed data ends the task here, after printing the
                    // trace.
                    e.printStackTrace();
                }

            }
        });
    }
}
