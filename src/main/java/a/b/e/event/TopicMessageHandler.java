/*
 * Forwards a topic message packet to the client's connection listener on the executor. It passes
 * the userId from the nested message object, or "" when missing, along with the whole parsed JSON.
 * Without a listener the packet is parsed and dropped.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Gọi callback khi có gói topic message tới
 *
 */
public class TopicMessageHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {

        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                MilatroConnectionListener listener = client.getConnectionListener();
                if (listener != null) {
                    JSONObject json = packet.json;
                    try {
                        // getJSONObject throws when "message" is absent or not an object; the
                        // callback is then skipped and the exception only logged.
                        listener.onTopicMessage(json.getJSONObject("message").optString("userId", ""), json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
