/*
 * Forwards a custom message from another user to the connection listener on the client's executor,
 * passing the sender id and the packet's message object unchanged.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessageEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String fromUser=packet.requireString("fromUser");
                    JSONObject message=(JSONObject) packet.get("message");
                    MilatroConnectionListener listener = client.getConnectionListener();
                    // With no connection listener set, the message is dropped, since nothing here
                    // stores it.
                    if (listener != null) {
                        listener.onCustomMessage(fromUser,message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
