/*
 * Turns a typing notice into a UserTypingEventListener callback, running on the client's executor.
 * It builds a User from userId, with the display name if present. It then asks the client for the
 * conversation named by convId and reports the typing event once that lookup returns a non-null
 * conversation.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import android.text.TextUtils;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import org.json.JSONException;

public class TypingEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String conversationId = packet.requireString("convId");
                    String userId = packet.requireString("userId");
                    // displayName is read with getString rather than requireString, so it may be
                    // missing; an empty or null name leaves the User without a name.
                    String displayName = packet.getString("displayName");
                    // user is final because the asynchronous callback below reads it after run()
                    // has returned.
                    final User user = new User(userId);
                    if (!TextUtils.isEmpty(displayName)) {
                        user.setName(displayName);
                    }

                    // The event is delivered only from onSuccess with a non-null conversation. If
                    // the lookup does not succeed, the typing notice is dropped without any
                    // callback.
                    client.getConversationFromServer(conversationId, new CallbackListener<Conversation>() {
                        @Override
                        public void onSuccess(Conversation conv) {
                            if (conv != null) {
                                UserTypingEventListener listener = client.getUserTypingEventListener();
                                if (listener != null) {
                                    listener.onTyping(conv, user);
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
