/*
 * Applies a participant-removal reply on the client's executor. When r is 0 it reads the "removed"
 * array and trims the stored conversation's participant list. It then saves the result to
 * ChatDatabase and tells the requester's callback and the client's change listener. The callback
 * is found by requestId in client.getCallbacks(), and on failure it gets an error built from r and
 * the reply's message. Database work always comes before both notifications, so listeners see the
 * stored state already updated. JSON errors are printed and end the handling.
 */
package a.b.e.event;

import app.core.storage.ChatDatabase;
import app.protocol.ServicePacket;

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

/**
 * Handles the reply to a participant removal request. It updates the stored conversation and
 * notifies both the requester and the change listener.
 */
public class RemoveParticipantsHandler extends MessageHandler {

    @SuppressWarnings("unchecked")
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    // This may be null, and every later use checks for that.
                    CallbackListener listener = client.getCallbacks().get(requestId);
                    // convId is required on both branches, so a reply without it reaches no
                    // listener.
                    String convId = packet.requireString("convId");
                    if (r == 0) {
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        // The cast expects "removed" to hold a JSON array. Each element must be an
                        // object with a "user" string, or getString throws and nothing after the
                        // loop runs.
                        JSONArray rem = (JSONArray) packet.get("removed");
                        // arrRemoved keeps the reply's order and length, duplicates included, and
                        // it is what the database call receives.
                        String[] arrRemoved = new String[rem.length()];
                        List<User> removedList = new ArrayList<>();
                        boolean hasRemoveMe = false;
                        // conv is loaded for the current user. When it is null, the trimming, the
                        // LEFT state and the save are all skipped.
                        Conversation conv = db.getConversation(convId, client.getUserId());
                        List<User> members = conv != null ? conv.getParticipants() : null;
                        // Each removed id drops at most one matching entry from members. Ids that
                        // are not in the list are still reported back in removedList.
                        for (int i = 0; i < rem.length(); i++) {
                            JSONObject jsonObject = rem.getJSONObject(i);
                            String removedUserId = jsonObject.getString("user");
                            // If the current user is among the removed ids, the conversation is
                            // marked LEFT below.
                            if (removedUserId.equals(client.getUserId()))
                                hasRemoveMe = true;
                            arrRemoved[i] = removedUserId;
                            // optString leaves the name and avatar empty rather than failing when
                            // either field is missing.
                            String displayName = jsonObject.optString("displayName");
                            String avatarUrl = jsonObject.optString("avatarUrl");
                            User user = new User(removedUserId);
                            user.setName(displayName);
                            user.setAvatarUrl(avatarUrl);
                            removedList.add(user);
                            if (members != null) {
                                // For example, members [a, b, a] with removed [a] leave [b, a].
                                // The break stops right after the first match, so the index shift
                                // caused by remove never skips an entry.
                                for (int j = 0; j < members.size(); j++) {
                                    if (removedUserId.equals(members.get(j).getUserId())) {
                                        members.remove(j);
                                        break;
                                    }
                                }
                            }
                        }

                        // This runs even when the conversation is not in the database, so the
                        // stored participant rows are cleared either way.
                        db.removeParticipants(convId, arrRemoved);
                        if (hasRemoveMe) {
                            if (conv != null)
                                conv.setState(Conversation.State.LEFT);
                        }
                        if (conv != null) {
                            // The trimmed list is set back on conv before the save, so the update
                            // stores the new participants and any LEFT state together.
                            conv.setParticipants(members);
                            db.updateConversation(conv);
                        }
                        if (listener != null) {
                            // onSuccess gets the removed users with the names and avatars taken
                            // from the reply.
                            listener.onSuccess(removedList);
                        }
                        ChangeEventListenter changeEventListenter;
                        if ((changeEventListenter = client.getChangeEventListener()) != null) {
                            // This fires after the requester's success callback. conv may be null
                            // here when the conversation was not stored.
                            changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    } else {
                        // A failure reply without a message throws, and then neither callback
                        // runs.
                        String message = packet.requireString("message");
                        if (listener != null) {
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
