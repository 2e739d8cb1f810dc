package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

/**
 * Ends a MilatroCall2 when its room call ends. The order is ENDED state and code 487, then the
 * listener, then leaving the attached room, then call.release(). An unknown callId is ignored.
 */
public class RoomCallEndHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.requireString("callId");
                    MilatroCall2 call = client.getCalls2ByStringId().get(callId);
                    if (call != null) {
                        call.setState(MilatroCall2.SignalingState.ENDED);
                        call.setCallStatus(487);
                        MilatroCall2.MilatroCallListener listener = call.getListener();
                        if (listener != null) {
                            listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                        }
                        MilatroRoom room = call.getVideoRoom();
                        if (room != null) {
                            // The empty onSuccess means nothing waits on the leave result;
                            // call.release() follows immediately.
                            room.leave(true, new StatusListener() {
                                @Override
                                public void onSuccess() {
                                }
                            });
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
