/*
 * Consumes a call stop reply on the client's executor. r and callId are read and then discarded,
 * and no listener, call or map is touched.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;

import org.json.JSONException;

/**
 *
 * Đọc r và callId, không xử lý gì thêm
 *
 */
public class CallStopResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();

                // If r or callId is missing, the JSONException is only logged.
                try {
                    // Both values are read only so that their absence throws; neither is used
                    // afterwards.
                    int r = packet.requireInt("r");
                    String callId = packet.requireString("callId");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
