/*
 * On the client's executor, confirms that a room was disconnected. First the status listener
 * stored under the packet's requestId is told of success. Then the room named by roomId is marked
 * disconnected, its listener is notified, and the room is removed from the client's map.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

public class RoomDisconnectHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();

                try {
                    // A missing requestId or roomId throws JSONException, which skips every step
                    // below.
                    int requestId = packet.requireInt("requestId");
                    String roomId = packet.requireString("roomId");
                    StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }

                    MilatroRoom room = client.getRooms().get(roomId);
                    if (room != null) {
                        // The state is set before the callback so the listener already sees the
                        // room as disconnected.
                        room.setState(MilatroRoom.State.DISCONNECTED);
                        MilatroRoomListener listener = room.getListener();
                        if (listener != null) {
                            listener.onDisconnected(room);
                        }
                    }
                    // Removal runs whether or not the room was found.
                    client.getRooms().remove(roomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
