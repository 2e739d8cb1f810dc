/*
 * Applies a server notice that a message was edited. It looks up the stored message by convId and
 * msgId for the current user, replaces its text, saves it, and sends an UPDATE change event.
 * Unlike most handlers here, it does this on the thread that calls handle.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageEditedEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        packet.parseJson();
        try {
            String convId = packet.requireString("convId");
            String msgId = packet.requireString("msgId");
            String newContentStr = packet.requireString("newContent");
            // newContent arrives as a JSON string that is parsed a second time. For a value like
            // {"content":"hi"}, the stored text becomes hi.
            JSONObject newContent = new JSONObject(newContentStr);
            String msg = newContent.getString("content");
            Message message = ChatDatabase.getInstance(client.getContext()).getMessage(convId, msgId, client.getUserId(), false);
            // An edit for a message that is not in the local database is ignored.
            if (message != null) {
                message.setText(msg);
                ChatDatabase.getInstance(client.getContext()).updateMessage(message);
                MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                if (changeEventListenter != null) {
                    changeEventListenter.onChangeEvent(change);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
