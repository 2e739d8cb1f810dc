/*
 * Delivers a message sent into a room to that room's listener on the client's executor, together
 * with a RemoteParticipant for the sender. Messages for a roomId missing from client.getRooms()
 * are dropped without any callback.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomMessageHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String roomId = packet.requireString("roomId");
                    JSONObject message = (JSONObject) packet.get("msg");
                    JSONObject fromUser = (JSONObject) packet.get("fromUser");
                    String userId = fromUser.getString("userId");
                    // A new RemoteParticipant holding only the sender's user id is built for each
                    // message. It is not looked up among the room's known participants.
                    RemoteParticipant participant = new RemoteParticipant(userId);
                    MilatroRoom room = client.getRooms().get(roomId);
                    if (room != null) {
                        MilatroRoomListener listener;
                        if ((listener = room.getListener()) != null) {
                            listener.onMessage(room, message, participant);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException while reading the packet ends the task with a stack trace
                    // and no callback.
                    e.printStackTrace();
                }
            }
        });
    }
}
