/*
 * Adds a remote video track announced by the server to a room the client holds, working on the
 * client's executor. The event is skipped when the room already lists a local track with the same
 * server id. Otherwise a MilatroVideoTrack is built from the "track" flags, stored in the room's
 * track map, attached to its publisher and reported to the room listener.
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

public class VideoTrackAddedHandler extends MessageHandler {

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

                    // Both room and currentRoom come from the same key. room supplies the track
                    // list and track map, while currentRoom supplies the participant and the
                    // listener.
                    MilatroRoom currentRoom = client.getRooms().get(roomId);
                    if (currentRoom != null) {
                        List<MilatroVideoTrack> remoteTracks = room.getTrackList();
                        boolean hasLocalTrack = false;
                        // A local track with the same server id is not added again
                        if (remoteTracks.size() > 0) {
                            for (int i = 0; i < remoteTracks.size(); i++) {
                                MilatroVideoTrack track = remoteTracks.get(i);
                                // Only a match that is also local stops the add. A remote track
                                // with the same id does not, and the put below then replaces
                                // whatever room.getTracks() held under serverId.
                                if (track.getId() != null && track.getId().equals(serverId)) {
                                    if (track.isLocal()) {
                                        hasLocalTrack = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!hasLocalTrack) {
                            MilatroVideoTrack remoteTrack = new MilatroVideoTrack();
                            remoteTrack.setClient(client);
                            remoteTrack.setTrackId(serverId);
                            remoteTrack.setAudioEnabled(trackJson.getBoolean("audio"));
                            remoteTrack.setVideoEnabled(trackJson.getBoolean("video"));
                            remoteTrack.setScreenCapture(trackJson.getBoolean("screen"));
                            // "isPlayer" is optional and defaults to false. "audio", "video",
                            // "screen" and "userPublish" are required, and if any is missing a
                            // JSONException ends the task before the track is stored.
                            remoteTrack.setScreenEnabled(trackJson.optBoolean("isPlayer", false));
                            remoteTrack.setUserId(trackJson.getString("userPublish"));
                            remoteTrack.setRoomId(roomId);
                            if (remoteTrack.isScreenEnabled()) {
                                remoteTrack.setTrackType(MilatroVideoTrack.TrackType.PLAYER);
                            }
                            // This check comes after the player check, so a track with both
                            // "screen" and "isPlayer" true ends up as SCREEN. With neither flag
                            // set, the track keeps the type it was created with.
                            if (remoteTrack.isScreenCapture()) {
                                remoteTrack.setTrackType(MilatroVideoTrack.TrackType.SCREEN);
                            }
                            room.getTracks().put(serverId, remoteTrack);
                            // If the publisher is not yet a known participant, the track still
                            // goes into the map and the listener is still called. It is just not
                            // attached to a participant.
                            RemoteParticipant remoteParticipant = currentRoom.getRemoteParticipant(remoteTrack.getUserId());
                            if (remoteParticipant != null) {
                                remoteParticipant.addTrack(remoteTrack);
                            }
                            MilatroRoomListener listener;
                            if ((listener = currentRoom.getListener()) != null) {
                                listener.onVideoTrackAdded(currentRoom, remoteTrack);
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
