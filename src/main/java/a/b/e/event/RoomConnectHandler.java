/*
 * Completes a room connect request. The packet's requestId selects the pending MilatroRoom in
 * MilatroClient.roomsByRequestId, and that entry is removed so a reply is handled once. On r == 0
 * it copies the server room id, state, recording flag and local permissions into the room. It then
 * builds a MilatroVideoTrack for each entry in tracks and a RemoteParticipant for each entry in
 * users, registers the room in client.getRooms() and calls onConnected. Any other r goes to
 * onError, and replies with no pending room are dropped.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Xử lý kết quả kết nối tới room
 *
 */
public class RoomConnectHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    // r is the result code: 0 takes the success branch, and any other value
                    // becomes the error code passed to onError.
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    MilatroRoom room = MilatroClient.roomsByRequestId.get(requestId);
                    // An unknown or already handled requestId returns here, before the map is
                    // changed or any listener is called.
                    if (room == null) return;
                    MilatroClient.roomsByRequestId.remove(requestId);
                    MilatroRoomListener listener = room.getListener();

                    if (r == 0) {
                        // The server's roomId becomes the room's sfuId. It later keys the room in
                        // client.getRooms() and is set on every track.
                        String sfuId = packet.requireString("roomId");
                        // Each requireBoolean throws JSONException when its field is missing,
                        // which ends the handler before the room is changed, while the room has
                        // already been removed from roomsByRequestId.
                        boolean permissionControlRoom = packet.requireBoolean("permissionControlRoom");
                        boolean permissionPublish = packet.requireBoolean("permissionPublish");
                        boolean permissionSubscribe = packet.requireBoolean("permissionSubscribe");
                        boolean record = packet.requireBoolean("record");
                        // Either array may be null; the null checks below then skip that part of
                        // the setup.
                        JSONArray users = (JSONArray) packet.get("users");
                        JSONArray tracks = (JSONArray) packet.get("tracks");

                        room.setId(sfuId);
                        room.setState(MilatroRoom.State.CONNECTED);
                        room.setRecorded(record);

                        LocalParticipant localParticipant = new LocalParticipant(client.getUserId());
                        localParticipant.setPermissionControlRoom(permissionControlRoom);
                        localParticipant.setPermissionPublish(permissionPublish);
                        localParticipant.setPermissionSubscribe(permissionSubscribe);
                        room.setLocalParticipant(localParticipant);

                        // Tracks are grouped by publishing user so they can be attached once all
                        // tracks are read; for example two tracks with userPublish "u1" give u1 ->
                        // [t1, t2].
                        Map<String, List<MilatroVideoTrack>> tracksMap = new HashMap<>();
                        if (tracks != null) {
                            for (int i = 0; i < tracks.length(); i++) {
                                JSONObject videoTrackInfo = tracks.getJSONObject(i);
                                MilatroVideoTrack track = new MilatroVideoTrack();
                                track.setClient(client);
                                track.setTrackId(videoTrackInfo.getString("serverId"));
                                track.setAudioEnabled(videoTrackInfo.getBoolean("audio"));
                                track.setVideoEnabled(videoTrackInfo.getBoolean("video"));
                                track.setScreenCapture(videoTrackInfo.getBoolean("screen"));
                                // isPlayer is optional and defaults to false, and its value is
                                // stored through setScreenEnabled.
                                track.setScreenEnabled(videoTrackInfo.optBoolean("isPlayer", false));
                                track.setUserId(videoTrackInfo.getString("userPublish"));
                                track.setRoomId(sfuId);
                                // If both isPlayer and screen are true, SCREEN is set second and
                                // wins; if neither is true, the track type stays as the
                                // constructor left it.
                                if (track.isScreenEnabled()) {
                                    track.setTrackType(MilatroVideoTrack.TrackType.PLAYER);
                                }
                                if (track.isScreenCapture()) {
                                    track.setTrackType(MilatroVideoTrack.TrackType.SCREEN);
                                }
                                room.getTracks().put(track.getId(), track);

                                // A track whose owner is not listed in users stays in room.getTracks() but
                                // is attached to no participant.
                                List<MilatroVideoTrack> list = tracksMap.get(track.getUserId());
                                if (list == null) {
                                    list = new ArrayList<>();
                                    tracksMap.put(track.getUserId(), list);
                                }
                                list.add(track);
                            }
                        }

                        if (users != null) {
                            for (int i = 0; i < users.length(); i++) {
                                JSONObject userInfo = users.getJSONObject(i);
                                String userId = userInfo.getString("userId");
                                RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                                List<MilatroVideoTrack> userTracks = tracksMap.get(userId);
                                // A user with no tracks still becomes a participant, just with
                                // none added.
                                if (userTracks != null && userTracks.size() > 0) {
                                    for (int j = 0; j < userTracks.size(); j++) {
                                        remoteParticipant.addTrack(userTracks.get(j));
                                    }
                                }
                                // A repeated userId replaces the earlier participant under the
                                // same key.
                                room.getRemoteParticipantMap().put(userId, remoteParticipant);
                            }
                        }

                        // The room is registered under sfuId only after its participants and
                        // tracks are filled in, so a later lookup by roomId, such as a subscribe
                        // reply, finds the complete room.
                        client.getRooms().put(sfuId, room);

                        if (listener != null) {
                            listener.onConnected(room);
                        }
                    } else {
                        if (listener != null) {
                            // The server's r is passed as the error code together with a fixed
                            // message.
                            listener.onError(room, new MilatroError(r, "Failed to connect the room"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
