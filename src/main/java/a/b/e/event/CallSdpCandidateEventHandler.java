/*
 * Routes one piece of remote signaling data for the MilatroCall found by callId: either an SDP or
 * anything else, such as an ICE candidate. Each packet is either applied to the call's peer
 * connection now or stored with client.addSignalingMessage under callId plus deviceId.
 * CallStateEventHandler uses that same key to look up buffered SDP and candidates on a 200. Before
 * routing, a status-1000 SDP whose BUNDLE group names video marks the call as video. Whether data
 * is applied depends on the call's direction flags, its status code and, for outgoing calls, the
 * device that sent it.
 */
package a.b.e.event;

import sdk.client.model.PendingMessage;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies or queues signaling data for a MilatroCall, such as SDP, depending on the call's status
 * and direction.
 */
public class CallSdpCandidateEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String callId = packet.requireString("callId");
                    // An absent deviceId stays the empty string, so the buffer key is then callId
                    // alone.
                    String deviceId = "";
                    if (packet.json != null)
                        deviceId = packet.json.optString("deviceId", deviceId);
                    MilatroCall call = client.getCallsByStringId().get(callId);
                    // Packets for unknown calls, or for calls where isHandledOnAnotherDevice() is true, are dropped.
                    if (call == null) return;
                    if (call.isHandledOnAnotherDevice()) {
                        return;
                    }

                    final String type = packet.requireString("type");
                    String data = packet.requireString("data");

                    // type and data are wrapped once, and the routing below reads them back from
                    // pendingMessage. The applied path and the queued path therefore see the same
                    // values.
                    PendingMessage pendingMessage = new PendingMessage(type, data);
                    // deviceId is passed to setRemoteDeviceId(deviceId) only while isOutgoingCall() is false.
                    if (!call.isOutgoingCall()) {
                        call.setRemoteDeviceId(deviceId);
                    }

                    // Switch to a video call when the SDP bundle group carries video
                    boolean isVideoCall = false;
                    int callStatus = call.getCallStatus();
                    // Detection runs only at status 1000 for a call not yet marked as video. Only
                    // the first BUNDLE group line is checked.
                    if (callStatus == 1000 && !call.isVideoCall()) {
                        if (type.equals("sdp")) {
                            // data is itself a JSON string holding an sdp field. A missing sdp
                            // throws JSONException and stops the handler before anything is
                            // applied or queued.
                            JSONObject dataSdp = new JSONObject(data);
                            String sdp = dataSdp.getString("sdp");
                            // The SDP is split on CRLF. For example, a group line "a=group:BUNDLE
                            // audio video" marks the call as video, while "a=group:BUNDLE audio"
                            // leaves it as is and ends the scan.
                            String[] descriptionsSplit = sdp.split("\r\n");
                            for (int i = 0; i < descriptionsSplit.length; i++) {
                                String line = descriptionsSplit[i];
                                if (line != null) {
                                    if (line.contains("a=group:BUNDLE")) {
                                        if (line.contains("video")) {
                                            isVideoCall = true;
                                            call.setVideoCall(true);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // The queue key is callId followed by deviceId; for example, "c1" and "d2"
                    // give "c1d2".
                    String key = callId + deviceId;
                    // The status is read again for routing; the earlier read only decided whether
                    // to look for video.
                    callStatus = call.getCallStatus();
                    JSONObject dataJson = new JSONObject(pendingMessage.data);
                    // This match ignores case, but the video check above matches "sdp" exactly. So
                    // "SDP" is routed normally but never triggers video detection.
                    if (pendingMessage.type.equalsIgnoreCase("sdp")) {
                        // For a call just switched to video, both flags are set to false and its
                        // SDP is applied at once, whatever its direction.
                        if (isVideoCall) {
                            // Both SDP flags and the peer connection's SDP state are cleared
                            // before the new description is applied. Until something sets them
                            // again, non-SDP data at status 200 is queued rather than added.
                            call.setLocalSdpSet(false);
                            call.setRemoteSdpSet(false);
                            call.getPeerConnection().setSdpState(false, false);
                            call.getPeerConnection().applyRemoteDescription(call, dataJson);
                        } else {
                            // App-to-phone SDP is applied with no status check, while phone-to-app
                            // SDP waits for status 200 or 1000.
                            if (call.isAppToPhoneCall()) {
                                call.getPeerConnection().applyRemoteDescription(call, dataJson);
                            } else if (call.isPhoneToAppCall()) {
                                if (callStatus == 200 || callStatus == 1000) {
                                    call.getPeerConnection().applyRemoteDescription(call, dataJson);
                                } else {
                                    client.addSignalingMessage(key, pendingMessage);
                                }
                            } else if (call.isOutgoingCall()) {
                                // SDP from a device other than getRemoteDeviceId() is queued, as is any SDP that
                                // arrives before status 200 or 1000.
                                if (callStatus == 200 || callStatus == 1000) {
                                    if (call.getRemoteDeviceId() != null) {
                                        if (call.getRemoteDeviceId().equals(deviceId)) {
                                            call.getPeerConnection().applyRemoteDescription(call, dataJson);
                                        } else {
                                            client.addSignalingMessage(key, pendingMessage);
                                        }
                                    } else {
                                        client.addSignalingMessage(key, pendingMessage);
                                    }
                                } else {
                                    client.addSignalingMessage(key, pendingMessage);
                                }
                            } else if (call.isPeerConnectionReady()) {
                                call.getPeerConnection().applyRemoteDescription(call, dataJson);
                            } else {
                                client.addSignalingMessage(key, pendingMessage);
                            }
                        }
                    } else {
                        // Non-SDP data at status 1000 is neither applied nor queued. At status 200
                        // it is applied only when isLocalSdpSet() and isRemoteSdpSet() are both true.
                        if (callStatus != 1000) {
                            // Example: at status 200 with only the local SDP set, the candidate is
                            // queued. Once both flags are true, the same packet is added directly.
                            if (callStatus == 200 && (call.isLocalSdpSet() && call.isRemoteSdpSet())) {
                                call.getPeerConnection().addRemoteCandidate(dataJson);
                            } else {
                                client.addSignalingMessage(key, pendingMessage);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing callId, type or data field, or data that is not valid JSON, ends
                    // here. The packet is then neither applied nor queued.
                    e.printStackTrace();
                }
            }
        });
    }
}
