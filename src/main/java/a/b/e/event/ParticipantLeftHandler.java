package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes a participant who leaves a known room and notifies the room listener. An unknown room
 * or a user missing from room.getRemoteParticipantMap() produces no callback.
 */
public class ParticipantLeftHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String roomId = packet.requireString("roomId");
                    MilatroRoom room = client.getRooms().get(roomId);
                    if (room != null) {
                        JSONObject object = (JSONObject) packet.get("user");
                        String userId = object.getString("userId");
                        // Removed rather than created, so a leave for a user whose join was
                        // never recorded is ignored.
                        RemoteParticipant participant = room.getRemoteParticipantMap().remove(userId);
                        if (participant != null) {
                            MilatroRoomListener listener = room.getListener();
                            if (listener != null) {
                                listener.onParticipantDisconnected(room, participant);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
