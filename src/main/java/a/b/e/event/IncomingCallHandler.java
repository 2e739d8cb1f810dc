package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a MilatroCall for an incoming call and hands it to the connection listener. fromNumber,
 * toNumber and fromInternal are required, and the other fields fall back to false or "".
 */
public class IncomingCallHandler extends MessageHandler {
	@Override
	public void handle(final MilatroClient client, final ServicePacket packet) {
		client.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				packet.parseJson();
				try {
					String callId = packet.requireString("callId");
					MilatroCall call = client.getCallsByStringId().get(callId);
					// A callId already in client.getCallsByStringId() is ignored, so a repeated notice does not
					// raise a second incoming call.
					if (call != null) {
						return;
					}

					boolean peerToPeerCall = false;
					JSONObject json = packet.json;
					if (json != null) {
						peerToPeerCall = json.optBoolean("peerToPeerCall", peerToPeerCall);
					}
					String from = packet.requireString("fromNumber");
					String to = packet.requireString("toNumber");
					boolean fromInternal = packet.requireBoolean("fromInternal");
					boolean video = false;
					if (json != null) {
						video = json.optBoolean("video", video);
					}

					String fromAlias = "";
					if (json != null) {
						fromAlias = json.optString("fromAlias", fromAlias);
					}
					String toAlias = "";
					if (json != null) {
						toAlias = json.optString("toAlias", toAlias);
					}

					String customData = "";
					if (json != null) {
						customData = json.optString("customDataFromYourServer", customData);
					}
					boolean fromExternal = !fromInternal;

					MilatroCall incomingCall = new MilatroCall(client, callId, from, to);
					incomingCall.setPhoneToAppCall(fromExternal);
					incomingCall.setVideoCall(video);
					incomingCall.setFromAlias(fromAlias);
					incomingCall.setToAlias(toAlias);
					incomingCall.setOutgoingCall(false);
					incomingCall.setCustomData(customData);
					incomingCall.setP2P(peerToPeerCall);

					// The raw packet is stored under callId before onIncomingCall runs, so it is
					// already there if the app acts on the call inside the callback.
					client.getOutgoingMessages().put(callId, packet);

					MilatroConnectionListener connectionListener = client.getConnectionListener();
					if (connectionListener != null) {
						connectionListener.onIncomingCall(incomingCall);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
