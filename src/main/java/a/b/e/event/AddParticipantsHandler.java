/*
 * Handles the server's reply to an add-participants request on the client's executor. With status
 * 0 it stores or refreshes each added user, records each one as a member of the conversation and
 * appends it to the locally stored Conversation when one is found. It then gives the user list to
 * the waiting callback and emits an UPDATE change for that conversation. Any other status runs
 * only the callback's onError.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddParticipantsHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient milatroClient, ServicePacket servicePacket) {
        // The work is handed to the client's executor, so handle returns before the packet is
        // parsed or the database is touched.
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                servicePacket.parseJson();
                try {
                    int status = servicePacket.requireInt("r");
                    int requestId = servicePacket.requireInt("requestId");
                    String conversationId = servicePacket.requireString("convId");
                    // This is the callback stored under this request id and it may be null; in
                    // that case the database is still updated but no callback runs.
                    CallbackListener<List<User>> callbackListener = (CallbackListener<List<User>>) milatroClient.getCallbacks().get(requestId);
                    if (status == 0) {
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.getContext());
                        JSONArray added = (JSONArray) servicePacket.get("added");
                        List<User> users = new ArrayList<>();
                        // The conversation is loaded once, before the loop. When it is null, users
                        // are still written to the database but no in-memory participant list is
                        // extended.
                        Conversation conversation = chatDatabase.getConversation(conversationId, milatroClient.getUserId());
                        for (int i = 0; i < added.length(); i++) {
                            JSONObject object = added.getJSONObject(i);
                            boolean userExist = true;
                            String id = object.getString("user");
                            String userName = object.optString("displayName");
                            String avatarUrl = object.optString("avatarUrl");
                            // Whether getUser returns null decides between insertUser and
                            // updateUser below. Either way the packet's name and avatar overwrite
                            // the stored values, and optString gives an empty string for a missing
                            // field.
                            User user = chatDatabase.getUser(id);
                            if (user == null) {
                                user = new User(id);
                                userExist = false;
                            }
                            user.setName(userName);
                            user.setAvatarUrl(avatarUrl);
                            users.add(user);
                            if (userExist) {
                                chatDatabase.updateUser(user);
                            } else {
                                chatDatabase.insertUser(user);
                            }
                            // Every added user is recorded with role MEMBER and both numeric
                            // arguments at 0, whether or not the user was already known.
                            chatDatabase.insertParticipant(conversationId, id, 0, 0, User.Role.MEMBER);
                            if (conversation != null) {
                                conversation.getParticipants().add(user);
                            }
                        }
                        // Users arrive in the order of the added array; for example, two entries
                        // yield a two-element list in that same order.
                        if (callbackListener != null) {
                            callbackListener.onSuccess(users);
                        }
                        ChangeEventListenter changeEventListenter = milatroClient.getChangeEventListener();
                        if (changeEventListenter != null) {
                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                            changeEventListenter.onChangeEvent(change);
                        }
                    } else {
                        // On failure the server's "message" becomes the error text (empty when
                        // missing), with "r" as the code.
                        String message = servicePacket.getString("message");
                        if (callbackListener != null) {
                            callbackListener.onError(new MilatroError(status, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
