/*
 * Records a participant who joins a video room and tells the room's listener, after parsing the
 * packet on the client's executor. roomId picks the room, and the nested user object supplies the
 * id used as the key in the room's remote participant map.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a remote participant to a known room and notifies the room listener. If no room is found
 * through client.getRooms(), the packet has no effect.
 */
public class ParticipantJoinedHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String roomId = packet.requireString("roomId");
                    JSONObject object = (JSONObject) packet.get("user");
                    String userId = object.getString("userId");
                    // The user object is read before the room check, so a malformed user fails
                    // even for an unknown room. A second join for the same id is put over the
                    // first and notified again.
                    RemoteParticipant participant = new RemoteParticipant(userId);
                    MilatroRoom room = client.getRooms().get(roomId);
                    if (room != null) {
                        room.getRemoteParticipantMap().put(userId, participant);
                        MilatroRoomListener listener = room.getListener();
                        if (listener != null) {
                            listener.onParticipantConnected(room, participant);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
