/*
 * Hands a call-info packet to the listener of the call it names, working on the client's executor.
 * The packet's "info" object goes unchanged to onCallInfo of either a MilatroCall listener or a
 * MilatroCall2 listener.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

public class CallInfoEventHandler  extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.requireString("callId");
                    JSONObject info = (JSONObject) packet.get("info");
                    MilatroCall call;
                    // Calls in client.getCallsByStringId() take precedence, and client.getCalls2ByStringId() is searched only when no
                    // MilatroCall matches. An unknown call id is dropped without any callback.
                    if ((call = client.getCallsByStringId().get(callId)) != null) {
                        MilatroCall.MilatroCallListener listener;
                        if ((listener = call.getListener()) != null) {
                            listener.onCallInfo(call, info);
                        }
                    } else {
                        MilatroCall2 call2 = client.getCalls2ByStringId().get(callId);
                        MilatroCall2.MilatroCallListener listener;
                        // A matched MilatroCall2 that has no listener is skipped, just as an
                        // unmatched id is.
                        if (call2 != null && (listener = call2.getListener()) != null) {
                            listener.onCallInfo(call2, info);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException while reading the packet ends the task with only a stack
                    // trace, so no listener is called.
                    e.printStackTrace();
                }
            }
        });
    }
}
