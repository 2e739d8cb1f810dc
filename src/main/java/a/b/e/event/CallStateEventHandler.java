/*
 * Turns a call progress code from the server into a signaling state for the MilatroCall with that
 * callId, on the client's executor. The switch picks a state plus reason and status strings, and
 * the call's status code is stored. On 200 for an outgoing call, the remote SDP and candidates
 * buffered under callId plus deviceId are applied to the peer connection.
 * CallSdpCandidateEventHandler queues data that arrives too early under that same key. The new
 * state is set before the listener runs, and codes of 400 or more release the call afterwards.
 */
package a.b.e.event;

import sdk.core.media.CallPeerConnection;
import sdk.client.model.PendingMessage;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a call progress code to a known call. It maps the code to a signaling state, and on 200
 * it flushes the buffered remote SDP and candidates. Then it notifies the listener. Codes for
 * unknown callIds are dropped.
 */
public class CallStateEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.requireString("callId");
                    int code = packet.requireInt("code");
                    // A missing deviceId leaves the empty string. On a 200 the remote device id
                    // then becomes empty, and the buffer key is callId alone.
                    String deviceId = "";
                    if (packet.json != null) {
                        deviceId = packet.json.optString("deviceId", deviceId);
                    }
                    MilatroCall.SignalingState state = MilatroCall.SignalingState.CALLING;
                    String reason = "";
                    String status = "";
                    // 100 maps to CALLING, 180/183 to RINGING, 200 to ANSWERED and 486/603 to
                    // BUSY. Any other code of 400 or more maps to ENDED. Any other code, such as
                    // 181, keeps CALLING with the initial empty reason strings.
                    switch (code) {
                        case 180: {
                            state = MilatroCall.SignalingState.RINGING;
                            reason = "Ringing";
                            status = "Ringing";
                            break;
                        }
                        case 183: {
                            state = MilatroCall.SignalingState.RINGING;
                            reason = "Session Progress";
                            status = "Ringing";
                            break;
                        }
                        case 200: {
                            state = MilatroCall.SignalingState.ANSWERED;
                            reason = "OK";
                            status = "Starting";
                            break;
                        }
                        case 603:
                        case 486: {
                            state = MilatroCall.SignalingState.BUSY;
                            reason = "Busy Here";
                            status = "Busy Here";
                            break;
                        }
                        case 100: {
                            state = MilatroCall.SignalingState.CALLING;
                            reason = "Trying";
                            status = "Calling";
                            break;
                        }
                        default: {
                            // For example, 404 or 480 become ENDED with an empty reason. 486 and
                            // 603 are handled by their own case and never reach here.
                            if (code >= 400) {
                                state = MilatroCall.SignalingState.ENDED;
                                reason = "";
                                status = "Ended";
                                break;
                            }
                            break;
                        }
                    }

                    // The code is mapped before this lookup, so for an unknown callId the mapping
                    // is simply discarded.
                    final MilatroCall call = client.getCallsByStringId().get(callId);
                    if (call != null) {
                        // Only app-to-phone calls pass the real code and reason. Other calls get
                        // -1 and "".
                        final int sipCode = call.isAppToPhoneCall() ? code : -1;
                        // The raw code is stored first; on a 200 it may be raised to 1000 just
                        // below.
                        call.setCallStatus(code);
                        if (code == 200) {
                            // Records which device answered. CallSdpCandidateEventHandler then
                            // applies later SDP for an outgoing call only when it comes from this
                            // device.
                            call.setRemoteDeviceId(deviceId);
                            CallPeerConnection peerConnection = call.getPeerConnection();
                            // This is the counterpart of the ICE CONNECTED check in
                            // MakeCallHandler. Status becomes 1000 here when ICE connected before
                            // the 200.
                            if (peerConnection.iceConnected) {
                                call.setCallStatus(1000);
                            }
                            if (call.isOutgoingCall()) {
                                // Buffered signaling data is keyed by call id and device id
                                String key = callId + deviceId;
                                PendingMessage pendingMsg = client.getSignalingMessages().get(key);
                                if (pendingMsg != null) {
                                    try {
                                        // The remote description goes in before any queued
                                        // candidates, because WebRTC needs it set before remote
                                        // candidates are added. The buffered entry is removed only
                                        // when it parses.
                                        peerConnection.applyRemoteDescription(call, new JSONObject(pendingMsg.data));
                                        client.getSignalingMessages().remove(key);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Candidates are drained only if applying the description marked
                                // the remote SDP as set. Otherwise they stay queued under the key.
                                if (call.isRemoteSdpSet()) {
                                    LinkedBlockingQueue<PendingMessage> msgQueue = client.getPendingQueues().get(key);
                                    if (msgQueue != null) {
                                        // Drains every candidate queued under callId plus
                                        // deviceId. One that fails to parse is logged and skipped.
                                        while (!msgQueue.isEmpty()) {
                                            pendingMsg = msgQueue.poll();
                                            try {
                                                peerConnection.addRemoteCandidate(new JSONObject(pendingMsg.data));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // dropOtherDevicesSignaling runs only when isP2P() is false. Stats
                                // then start for every outgoing call on a 200, whether or not
                                // anything was buffered.
                                if (!call.isP2P()) {
                                    call.dropOtherDevicesSignaling();
                                }
                                call.startStats();
                            }
                        }

                        // The state is stored before the listener runs, so the listener reads the
                        // new state from the call.
                        call.setState(state);
                        final MilatroCall.MilatroCallListener listener = call.getListener();
                        if (listener != null) {
                            // status always comes from the switch. reason is passed only for
                            // app-to-phone calls, which matches how sipCode is chosen.
                            listener.onSignalingStateChange(call, state, status, sipCode, call.isAppToPhoneCall() ? reason : "");
                        }

                        // 486 and 603 are already covered by code >= 400. This runs after the
                        // listener for every code of 400 or more.
                        if (code == 486 || code == 603 || code >= 400) {
                            // Release comes after the listener, so the listener still gets the
                            // call before release(true) runs.
                            call.release(true);
                        }

                    }

                } catch (JSONException e) {
                    // A missing callId or code stops the handler before any state changes. A bad
                    // buffered message during the flush is caught inside the flush and does not
                    // stop the rest.
                    e.printStackTrace();
                }
            }
        });
    }
}
