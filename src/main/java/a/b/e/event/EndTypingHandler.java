/*
 * Turns an end-typing packet into an onEndTyping callback. On the client's executor it reads
 * convId, userId and an optional displayName, and builds a User from them. It then fetches the
 * conversation from the server. In that fetch's callback it hands the conversation and user to the
 * client's UserTypingEventListener. Nothing is reported if the conversation comes back null or no
 * listener is set.
 */
package a.b.e.event;

import android.text.TextUtils;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import org.json.JSONException;

/**
 *
 * Xử lý end typing trong conversation
 *
 */
public class EndTypingHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String convId = packet.requireString("convId");
                    String userId = packet.requireString("userId");
                    // displayName uses getString rather than requireString, so it may be absent;
                    // the name is set only when it is non-empty.
                    String displayName = packet.getString("displayName");
                    // The user is final so the anonymous callback below can capture it after the
                    // asynchronous fetch.
                    final User user = new User(userId);
                    if (!TextUtils.isEmpty(displayName)) {
                        user.setName(displayName);
                    }

                    client.getConversationFromServer(convId, new CallbackListener() {
                        @Override
                        public void onSuccess(Object data) {
                            Conversation conversation = (Conversation) data;
                            if (conversation != null) {
                                // The listener is read when the fetch completes, not when the
                                // packet arrives, so a listener set or cleared in between is what
                                // counts.
                                UserTypingEventListener typingEventListener = client.getUserTypingEventListener();
                                if (typingEventListener != null) {
                                    typingEventListener.onEndTyping(conversation, user);
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
