/*
 * Handles a server request to end a call. On the client's executor it parses the packet and looks
 * up the call by its string callId. It marks the call ENDED with status 487, notifies the call's
 * listener and then releases the call. An unknown callId is ignored, and a missing callId only
 * logs the JSONException.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

/**
 *
 * Nhận yêu cầu kết thúc cuộc gọi
 *
 */
public class EndCallHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.requireString("callId");
                    MilatroCall call = client.getCallsByStringId().get(callId);
                    if (call != null) {
                        call.setState(MilatroCall.SignalingState.ENDED);
                        call.setCallStatus(487);
                        MilatroCall.MilatroCallListener listener = call.getListener();
                        if (listener != null) {
                            // App-to-phone calls get "Bye" as the last argument and other calls
                            // get an empty string; both pass -1 in the fourth slot.
                            if (call.isAppToPhoneCall())
                                listener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                            else
                                listener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                        }
                        // Release comes after the listener callback, so the listener still sees
                        // the call before release(true).
                        call.release(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
