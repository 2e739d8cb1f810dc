/*
 * Mirrors call events from another device onto local call objects. Each packet is parsed on the
 * client's executor. Its type picks one of two call registries, and the callId inside its data
 * object selects the call. End, busy and answered events mark the call as handled elsewhere, set
 * its state, notify its listener with a fixed reason text and then release it. Ringing events only
 * change the state and notify. The CALL_* and CALL2_* branches are parallel: they differ in the
 * call class and in the arguments passed to release.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies call state changes made on another device to the matching local call. CALL_* types
 * address a MilatroCall found through client.getCallsByStringId(); CALL2_* types address a MilatroCall2 found
 * through client.getCalls2ByStringId(). Unknown types or call ids are dropped silently.
 */
public class CallStateSyncHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // handle returns at once. Parsing and every call update happen later on
        // client.getExecutor(), so nothing has changed yet when handle returns.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The packet is parsed on the executor thread, before requireString reads the
                // type.
                packet.parseJson();
                try {
                    // A type matching none of the four strings falls through both branches, and
                    // the packet has no effect.
                    String type = packet.requireString("type");
                    if (type.equals("CALL_STATE") || type.equals("CALL_END")) {
                        // callId and code both come from the nested data object, not from the
                        // packet's top level.
                        JSONObject data = (JSONObject) packet.get("data");
                        String id = data.getString("callId");
                        // The lookup is by string id. A null result means this device holds no
                        // such call, and the event is ignored.
                        MilatroCall call = client.getCallsByStringId().get(id);
                        if (call != null) {
                            // The listener is read once and may be null. Each branch checks it
                            // before calling back, while the state change and release still happen
                            // without it.
                            MilatroCall.MilatroCallListener callListener = call.getListener();
                            // State and code 487 are set before the listener runs, so the listener
                            // sees the ended call. call.release(true) follows the callback.
                            if (type.equals("CALL_END")) {
                                MilatroCall.SignalingState state = MilatroCall.SignalingState.ENDED;
                                String reason = "This call is ended from another device.";
                                // Ending also flags the call as handled on another device, as busy
                                // and answered do. Ringing does not.
                                call.setHandledOnAnotherDevice(true);
                                call.setState(state);
                                call.setCallStatus(487);
                                if (callListener != null) {
                                    callListener.onHandledOnAnotherDevice(call, state, reason);
                                }
                                call.release(true);
                            } else if (type.equals("CALL_STATE")) {
                                // org.json's getInt throws JSONException when code is missing or
                                // not numeric. That ends handling of this packet in the catch
                                // below, before anything on the call has changed.
                                int code = data.getInt("code");
                                // The status is stored for every code before the branch. A code
                                // other than 486, 200, 183 or 180 therefore updates only the
                                // stored status, with no state change, callback or release.
                                // Example: code 404 sets the status to 404 and stops there.
                                call.setCallStatus(code);
                                if (code == 486) {
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.BUSY;
                                    String reason = "This call is rejected from another device.";
                                    call.setHandledOnAnotherDevice(true);
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    // BUSY finishes with call.release(true), while ANSWERED below
                                    // finishes with call.release(false). Keep these arguments distinct.
                                    call.release(true);
                                } else if (code == 200) {
                                    // Code 200 maps to ANSWERED and follows the same flag, state
                                    // and callback sequence as 486.
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.ANSWERED;
                                    String reason = "This call is answered from another device.";
                                    call.setHandledOnAnotherDevice(true);
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    call.release(false);
                                } else if (code == 183) {
                                    // Ringing codes only update the state and notify the listener.
                                    // They skip call.setHandledOnAnotherDevice(true) and any trailing call.release(...).
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                } else if (code == 180) {
                                    // Code 180 is handled exactly like 183: both map to RINGING
                                    // with the same reason text.
                                    MilatroCall.SignalingState state = MilatroCall.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                }
                            }
                        }
                    } else if (type.equals("CALL2_STATE") || type.equals("CALL2_END")) {
                        // This is the same lookup as the CALL_* branch, but against the separate
                        // MilatroCall2 registry. An id present only in getCallsByStringId() is
                        // ignored here.
                        JSONObject data = (JSONObject) packet.get("data");
                        String id = data.getString("callId");
                        MilatroCall2 call = client.getCalls2ByStringId().get(id);
                        if (call != null) {
                            MilatroCall2.MilatroCallListener callListener = call.getListener();
                            // CALL2_END matches CALL_END step for step. The only difference is
                            // that release takes no argument.
                            if (type.equals("CALL2_END")) {
                                MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ENDED;
                                String reason = "This call is ended from another device.";
                                call.setHandledOnAnotherDevice(true);
                                call.setState(state);
                                // Code 487 is stored on end even though the packet carries no
                                // code. Here data only needs callId.
                                call.setCallStatus(487);
                                if (callListener != null) {
                                    callListener.onHandledOnAnotherDevice(call, state, reason);
                                }
                                // call.release() runs only after the listener callback.
                                call.release();
                            } else if (type.equals("CALL2_STATE")) {
                                int code = data.getInt("code");
                                // As in the CALL_STATE branch, unrecognized codes stop after this
                                // status update.
                                call.setCallStatus(code);
                                if (code == 486) {
                                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.BUSY;
                                    String reason = "This call is rejected from another device.";
                                    call.setHandledOnAnotherDevice(true);
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    call.release();
                                } else if (code == 200) {
                                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ANSWERED;
                                    String reason = "This call is answered from another device.";
                                    call.setHandledOnAnotherDevice(true);
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                    // Unlike MilatroCall, busy and answered both end with the same
                                    // no-argument release().
                                    call.release();
                                } else if (code == 183) {
                                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                } else if (code == 180) {
                                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.RINGING;
                                    String reason = "This call is ringing from another device.";
                                    call.setState(state);
                                    if (callListener != null) {
                                        callListener.onHandledOnAnotherDevice(call, state, reason);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field only prints the stack trace. No listener is
                    // told, and the call keeps its previous state because every field read comes
                    // before the first change.
                    e.printStackTrace();
                }
            }
        });
    }
}
