/*
 * Acknowledges the reply to a room call state request on the client's executor. Only requestId is
 * read; the matching status listener, if registered, gets onSuccess without any status field being
 * checked, and nothing else changes.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class RoomCallStateHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient milatroClient, ServicePacket servicePacket) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                servicePacket.parseJson();
                try {
                    int requestId = servicePacket.requireInt("requestId");
                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
