/*
 * Handles the server's reply to a call state request, by r and callId, on the client's executor.
 * With r 0, the StatusListener under requestId gets onSuccess. With r 1 or 2, the call's own
 * listener hears about it as an error, and requestId is never read.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Only r == 0 completes a pending request. r 1 and 2 are reported to the call's listener, and any
 * other r is ignored.
 */
public class CallStateResponseHandler extends MessageHandler {
	@Override
	public void handle(final MilatroClient client, final ServicePacket packet) {
		client.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				packet.parseJson();
				try {
					int r = packet.requireInt("r");
					// callId is required for every r, even r 0, which does not use it. A packet
					// without callId stops the handler.
					String callId = packet.requireString("callId");

					if (r == 0) {
						int requestId = packet.requireInt("requestId");
						StatusListener listener = RequestRegistry.statusListeners.get(requestId);
						listener.onSuccess();
					} else if (r == 2 || r == 1) {
						// r 1 and 2 reach only a call still held in getCallsByStringId; an unknown
						// callId is ignored.
						MilatroCall call = client.getCallsByStringId().get(callId);
						if (call != null) {
							String message = "";
							if (r == 1) {
								message = "This call does not exist on Milatro server.";
							} else if (r == 2) {
								message = "This call is answered from another device.";
							}
							MilatroCall.MilatroCallListener listener = call.getListener();
							if (listener != null) {
								// The code is negated, so listeners see -1 or -2. These do not
								// collide with the positive r codes that MakeCallHandler reports
								// through onError.
								listener.onError(call, -r, message);
							}
						}
					}
				} catch (JSONException e) {
					// A missing r or callId, or a missing requestId when r is 0, is only printed.
					e.printStackTrace();
				}
			}
		});
	}
}
