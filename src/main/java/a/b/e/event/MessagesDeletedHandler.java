/*
 * Handles a notice that messages of one conversation were deleted. For each listed id it reports
 * the message, if ChatDatabase still has it, to the change listener as a DELETE change. It then
 * removes all the ids from the database in one call. Unlike the handlers here that use the
 * client's executor, it runs on the calling thread.
 */
package a.b.e.event;

import app.core.storage.ChatDatabase;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagesDeletedHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        packet.parseJson();
        try {
            String convId = packet.requireString("convId");
            JSONArray msgIds = (JSONArray) packet.get("msgIds");
            ChangeEventListenter changeEventListenter = client.getChangeEventListener();
            // A missing or empty "msgIds" array deletes nothing and reports nothing.
            if (msgIds != null && msgIds.length() > 0) {
                String[] arrMsgIds = new String[msgIds.length()];
                for (int i = 0; i < msgIds.length(); i++) {
                    String msgId = msgIds.getString(i);
                    arrMsgIds[i] = msgId;
                    if (changeEventListenter != null) {
                        // Each message is read before the batch delete below, because after that
                        // delete the lookup would have nothing to return for the DELETE change.
                        Message deletedMsg = ChatDatabase.getInstance(client.getContext()).getMessage(convId, msgId, client.getUserId(), false);
                        if (deletedMsg != null)
                            changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, deletedMsg));
                    }
                }
                ChatDatabase.getInstance(client.getContext()).deleteMessages(convId, client.getUserId(), arrMsgIds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
