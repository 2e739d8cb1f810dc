/*
 * Handles the server's reply to a make-call request, finding the pending call in
 * client.getCallsById() by requestId on the client's executor. When r is 0 it records the server's
 * callId on the call, builds the ICE server list and starts a CallPeerConnection. That
 * connection's listener sends local SDP and ICE candidates back as CALL_SDP_CANDIDATE packets and
 * passes media events to the call's listener. Any other r is turned into a message and reported
 * through onError. Unless the handler returns early or the packet fails to parse, the requestId
 * entry is removed from client.getCallsById() at the end.
 */
package a.b.e.event;

import sdk.core.media.CallPeerConnection;
import sdk.core.media.IceCandidateData;
import sdk.core.media.IceServer;
import sdk.core.media.SessionDescriptionInfo;
import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.signaling.SignalingRequests;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

public class MakeCallHandler extends MessageHandler {
	@Override
	public void handle(final MilatroClient client, final ServicePacket packet) {
		client.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				packet.parseJson();
				try {
					// r is the server's result code: 0 means the call was accepted, and every
					// other value takes the error branch.
					int r = packet.requireInt("r");
					final int requestId = packet.requireInt("requestId");
					String customData = "";
					JSONObject json = packet.json;
					if (json != null) {
						customData = json.optString("customDataFromYourServer", customData);
					}
					// call is null when no pending call is kept under requestId; then neither
					// branch touches a call or a listener.
					MilatroCall call = client.getCallsById().get(requestId);
					if (r == 0) {
						String callId = packet.requireString("callId");
						// A pending call whose status is already 487 is not set up: the server is
						// told to stop callId and the handler returns at once.
						if (call != null && call.getCallStatus() == 487) {
							SignalingRequests.sendCallStop(client, callId);
							return;
						}
						boolean peerToPeerCall = false;
						if (json != null) {
							peerToPeerCall = json.optBoolean("peerToPeerCall", peerToPeerCall);
						}
						// The comparison ignores case, so "EXTERNAL" or "External" also marks the
						// call as going to an external number.
						boolean externalCall = packet.requireString("toType").equalsIgnoreCase("external");
						// Each entry must carry urls, username and credential, because getString
						// throws JSONException otherwise, which abandons the whole reply at the
						// catch below.
						JSONArray iceServersArr = (JSONArray) packet.get("iceServers");
						final LinkedList<IceServer> iceServers = new LinkedList<>();
						for (int i = 0; i < iceServersArr.length(); i++) {
							JSONObject jsonServer = iceServersArr.getJSONObject(i);
							iceServers.add(new IceServer(
									jsonServer.getString("urls"),
									jsonServer.getString("username"),
									jsonServer.getString("credential")));
						}

						if (call != null) {
							call.setP2P(peerToPeerCall);
							call.setState(MilatroCall.SignalingState.CALLING);
							call.setCallId(callId);
							call.setAppToPhoneCall(externalCall);
							call.setCustomData(customData);
							// Storing the call under callId in client.getCallsByStringId() is what lets the
							// signaling and call-error handlers, which look calls up by callId,
							// find this call.
							client.getCallsByStringId().put(callId, call);

							CallPeerConnection peerConnection = new CallPeerConnection(
									call, iceServers, new CallPeerConnection.PeerConnectionListener() {
								@Override
								public void onSessionDescription(SessionDescriptionInfo localInfo) {
									try {
										JSONObject data = new JSONObject();
										data.put("sdp", localInfo.sdp);
										SessionDescriptionInfo.SdpType type = localInfo.type;
										// Only OFFER, ANSWER and PRANSWER are mapped; any other
										// SDP type sends data with no "type" key.
										if (type == SessionDescriptionInfo.SdpType.OFFER) {
											data.put("type", "offer");
										} else if (type == SessionDescriptionInfo.SdpType.ANSWER) {
											data.put("type", "answer");
										} else if (type == SessionDescriptionInfo.SdpType.PRANSWER) {
											data.put("type", "pranswer");
										}

										ServicePacket request = new ServicePacket(RequestType.CALL_SDP_CANDIDATE);
										request.put("callId", callId);
										request.put("data", data);
										// The shared counter is bumped under RequestRegistry.requestLock,
										// so SDP and candidate packets sent from different threads
										// get distinct request ids.
										synchronized (RequestRegistry.requestLock) {
											request.put("requestId", ++RequestRegistry.requestCounter);
										}
										request.put("type", "sdp");
										client.getConnectionWorker().send(request);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onIceCandidate(IceCandidateData iceCandidate) {
									try {
										JSONObject data = new JSONObject();
										data.put("sdpMid", iceCandidate.sdpMid);
										data.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
										data.put("candidate", iceCandidate.sdp);
										ServicePacket request = new ServicePacket(RequestType.CALL_SDP_CANDIDATE);
										request.put("callId", callId);
										synchronized (RequestRegistry.requestLock) {
											request.put("requestId", ++RequestRegistry.requestCounter);
										}
										request.put("type", "candidate");
										request.put("data", data);
										client.getConnectionWorker().send(request);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onIceStateChange(String userId, IceState newState) {
									if (newState == IceState.CONNECTED) {
										// Status becomes 1000 only once both the 200 and ICE
										// CONNECTED have happened. CallStateEventHandler does the
										// same check from the other side, so whichever arrives
										// second sets it.
										if (call.getCallStatus() == 200) {
											call.setCallStatus(1000);
										}
										MilatroCall.MilatroCallListener listener = call.getListener();
										if (listener != null) {
											listener.onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
										}
									}
									if (newState == IceState.DISCONNECTED) {
										MilatroCall.MilatroCallListener listener = call.getListener();
										if (listener != null) {
											listener.onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
										}
									}
								}

								@Override
								public void onAddStream(MediaStream remoteStream) {
									// The remote stream is stored on the call before
									// onRemoteStream, so the listener can read it from the call.
									call.setRemoteStream(remoteStream);
									MilatroCall.MilatroCallListener listener = call.getListener();
									if (listener != null) {
										listener.onRemoteStream(call);
									}
									// The call's mute flag is applied to call.getPeerConnection() again
									// now that a remote stream exists.
									call.getPeerConnection().setMute(call.isMute());
								}
							});
							// The connection is attached before start(true), so call.getPeerConnection() already
							// returns it in the listener callbacks.
							call.setPeerConnection(peerConnection);
							peerConnection.start(true);

							// Any status listener kept under requestId is dropped, as this reply
							// settles the request.
							RequestRegistry.statusListeners.remove(requestId);

							MilatroCall.MilatroCallListener listener = call.getListener();

							if (listener != null) {
								// For a call flagged as phone-to-app the CALLING event carries
								// code 100 and "Trying"; otherwise it carries -1 and an empty
								// reason.
								listener.onSignalingStateChange(call, MilatroCall.SignalingState.CALLING, "Calling",
										call.isPhoneToAppCall() ? 100 : -1,
										call.isPhoneToAppCall() ? "Trying" : "");
							}
						}
					} else {
						// This fallback text is kept for any r that the switch does not list, for
						// example 12 or a negative value.
						String message = "Can not make a call.";
						switch (r) {
							case 1: {
								message = "answer_url is empty.";
								break;
							}
							case 2: {
								message = "answer_url SCCO format is incorrect.";
								break;
							}
							case 3: {
								message = "To type is not internal or external.";
								break;
							}
							case 4: {
								message = "From number not found.";
								break;
							}
							case 5: {
								message = "From number is not your account's answer.";
								break;
							}
							case 6: {
								message = "Sip trunk not found.";
								break;
							}
							case 7: {
								message = "Sip trunk is not linked to your account.";
								break;
							}
							case 8: {
								message = "Your balance is not enough to make a call.";
								break;
							}
							case 9: {
								message = "Can not connect to charging server.";
								break;
							}
							case 10: {
								message = "Pricing table is not configured.";
								break;
							}
							case 11: {
								message = "This call is blocked.";
								break;
							}
						}
						if (call != null) {
							// The custom data is stored before onError, so the listener can read
							// it from the call when it handles the failure.
							call.setCustomData(customData);
							MilatroCall.MilatroCallListener listener = call.getListener();
							if (listener != null) {
								listener.onError(call, r, message);
							}
						}
					}
					// This removal is reached after both branches; a successful call stays
					// reachable under callId in client.getCallsByStringId().
					client.getCallsById().remove(requestId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
