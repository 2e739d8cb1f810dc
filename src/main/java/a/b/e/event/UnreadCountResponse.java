/*
 * Handles the reply to an unread-count request. On a zero result code it reads count and passes it
 * to the CallbackListener registered under the request id; otherwise it passes the code to
 * onError. A missing callback or a JSONException means nothing is reported.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

public class UnreadCountResponse extends MessageHandler {

    @Override
    public void handle(MilatroClient client, final ServicePacket packet) {
        packet.parseJson();
        try {
            int r = packet.requireInt("r");
            int requestId = packet.requireInt("requestId");

            CallbackListener callback = client.getCallbacks().get(requestId);
            if (r == 0) {
                // count is read only on success, so an error reply need not carry it.
                int count = packet.requireInt("count");
                if (callback != null) {
                    callback.onSuccess(count);
                }
            } else {
                if (callback != null) {
                    callback.onError(new MilatroError(r, "Failed to get total number of unread conversations."));
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
