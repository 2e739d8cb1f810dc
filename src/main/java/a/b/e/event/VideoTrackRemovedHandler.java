/*
 * Removes a video track that the server reports as gone from a room the client holds, working on
 * the client's executor. It finds the first listed track whose id equals the packet's serverId,
 * drops its map entries, detaches it from its participant, releases it and tells the room
 * listener.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTrackRemovedHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String roomId = packet.requireString("roomId");
                    JSONObject trackJson = (JSONObject) packet.get("track");
                    String serverId = trackJson.getString("serverId");
                    MilatroRoom room = client.getRooms().get(roomId);
                    if (room == null)
                        return;
                    MilatroRoom currentRoom = client.getRooms().get(roomId);
                    if (currentRoom != null) {
                        List<MilatroVideoTrack> remoteTracks = room.getTrackList();
                        // An empty track list or an unknown serverId leaves the room unchanged and
                        // fires no callback.
                        if (remoteTracks.size() > 0) {
                            for (int i = 0; i < remoteTracks.size(); i++) {
                                MilatroVideoTrack track = remoteTracks.get(i);
                                if (track.getId() != null) {
                                    if (track.getId().equals(serverId)) {
                                        // Unlike the add handler, this loop does not check
                                        // isLocal, so a local track with this id is removed too.
                                        room.getTracks().remove(serverId);
                                        // The entry under track.getCallId() is removed as well as the one
                                        // under serverId. A track never subscribed to has no call id.
                                        if (track.getCallId() != null) {
                                            room.getTracks().remove(track.getCallId());
                                        }
                                        // The participant is found by the track's own user id, not
                                        // by a user id from the packet.
                                        RemoteParticipant remoteParticipant = currentRoom.getRemoteParticipant(track.getUserId());
                                        if (remoteParticipant != null) {
                                            remoteParticipant.removeTrack(track);
                                        }
                                        // The track is released after it leaves the map and its
                                        // participant but before the callback, so the listener
                                        // receives a track that is already released.
                                        track.release();
                                        MilatroRoomListener listener;
                                        if ((listener = currentRoom.getListener()) != null) {
                                            listener.onVideoTrackRemoved(currentRoom, track);
                                        }
                                        // Returning at the first match means only one track is
                                        // removed, even if several listed tracks share the id.
                                        return;
                                    }
                                }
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
