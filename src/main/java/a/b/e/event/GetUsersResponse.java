/*
 * Handles the reply to a user-info request on the client's executor. Each returned user is
 * inserted or updated in ChatDatabase with its display name and avatar. Any packets that
 * PendingRequests held back for that user id are then routed again through the socket's packet
 * router. A nonzero result code is ignored, and a JSONException is only printed.
 */
package a.b.e.event;

import sdk.client.net.socket.ResponseDispatcher;
import app.protocol.ServicePacket;
import app.signaling.PendingRequests;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUsersResponse extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // Database work and packet replay run on the executor rather than on the calling thread.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    if (r == 0) {
                        JSONArray arrUsers = (JSONArray) packet.get("users");
                        if (arrUsers != null && arrUsers.length() > 0) {
                            for (int i = 0; i < arrUsers.length(); i++) {
                                JSONObject userObject = arrUsers.getJSONObject(i);
                                // getString throws when userId is missing, which ends the loop in
                                // the catch. Users after that entry are not stored and their
                                // queues are not drained.
                                String userId = userObject.getString("userId");
                                String displayName = userObject.optString("displayName");
                                String avatarUrl = userObject.optString("avatarUrl");

                                boolean isExist = true;
                                User user = ChatDatabase.getInstance(client.getContext()).getUser(userId);
                                if (user == null) {
                                    isExist = false;
                                    user = new User(userId);
                                }

                                // Absent fields become empty strings, overwriting any stored name
                                // or avatar.
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);

                                if (isExist) {
                                    ChatDatabase.getInstance(client.getContext()).updateUser(user);
                                } else {
                                    ChatDatabase.getInstance(client.getContext()).insertUser(user);
                                }

                                // Replay packets that were waiting for this user's info.
                                Queue queue = PendingRequests.queues.get(userId);
                                // Queued packets are drained in queue order only after the user
                                // row is written. The map entry is then removed, so a later reply
                                // for the same user finds no queue.
                                if (queue != null) {
                                    while (!queue.isEmpty()) {
                                        ServicePacket servicePacket = (ServicePacket) queue.remove();
                                        ResponseDispatcher dispatcher = client.getSocket();
                                        dispatcher.packetRouter.route(servicePacket, dispatcher);
                                    }
                                    PendingRequests.queues.remove(userId);
                                }
                            }
                        }
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });
    }
}
