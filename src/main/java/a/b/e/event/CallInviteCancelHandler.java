/*
 * Ends a MilatroCall2 when the server cancels its invite, on the client's executor. The call is
 * found by callId in getCalls2ByStringId. The status is set, then the state, then the listener is
 * called, and release comes last.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

/**
 * Ends a MilatroCall2 reported as ended. Code 487 and ENDED are set before the listener is told,
 * then call.release() runs. An unknown callId is ignored.
 */
public class CallInviteCancelHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    // roomId is required but its value is not used. A packet without it still
                    // throws and stops the handler before any call is touched.
                    packet.requireString("roomId");
                    String callId = packet.requireString("callId");
                    MilatroCall2 call = client.getCalls2ByStringId().get(callId);
                    // Unlike RoomCallEndHandler, no room is left here.
                    if (call != null) {
                        call.setCallStatus(487);
                        call.setState(MilatroCall2.SignalingState.ENDED);
                        MilatroCall2.MilatroCallListener listener = call.getListener();
                        if (listener != null) {
                            // The listener gets -1 and an empty reason instead of a real code.
                            // Because the state was set first, the listener reads ENDED from the
                            // call.
                            listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                        }
                        call.release();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
