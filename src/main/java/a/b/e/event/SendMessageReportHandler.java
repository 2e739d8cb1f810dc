/*
 * Completes a message report request. The reply's requestId selects a StatusListener from
 * RequestRegistry, and r decides between success and error. On success, if client.getMessages()
 * holds a pending message under the same id, the report is written to ChatDatabase. The
 * conversation is then refetched from the server to emit an UPDATE change event, and the pending
 * entry is removed.
 */
package a.b.e.event;

import app.core.storage.ChatDatabase;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

/**
 * Handles the reply to a message report. It runs only if a listener is registered in
 * RequestRegistry.statusListeners; otherwise the reply is ignored, including the database write.
 */
public class SendMessageReportHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    // The status listener is looked up but not removed here, so its entry stays in
                    // RequestRegistry after this reply.
                    StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
                    if (statusListener != null) {
                        if (r == 0) {
                            statusListener.onSuccess();
                            Message message = client.getMessages().get(requestId);
                            if (message != null) {
                                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                                // The report is stored locally before the conversation is
                                // refetched. A request id absent from client.getMessages() still gets
                                // onSuccess but writes nothing.
                                db.insertMessageReport(2, message.getSequence(), message.getConversationId(), client.getUserId(), message.getMsgType().getValue());
                                // The refetch is asynchronous. The change event fires later from
                                // its onSuccess, and only if a change listener is set at that
                                // time.
                                client.getConversationFromServer(message.getConversationId(), new CallbackListener() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        Conversation conversation = (Conversation) o;
                                        ChangeEventListenter changeListener = client.getChangeEventListener();
                                        if (changeListener != null) {
                                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                            changeListener.onChangeEvent(change);
                                        }
                                    }
                                });
                                // The pending message is removed right after the refetch starts,
                                // not after it completes. The callback relies only on the
                                // conversation it receives.
                                client.getMessages().remove(requestId);
                            }
                        } else {
                            String message = "Failed to send a message report.";
                            // Any nonzero r is reported with the fixed code -1, unlike the load
                            // handler, which passes r through. The pending message stays in
                            // client.getMessages().
                            MilatroError error = new MilatroError(-1, message);
                            statusListener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
