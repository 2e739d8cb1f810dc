/*
 * Reports the server's result for a custom-message send to the StatusListener kept under the
 * reply's requestId in RequestRegistry.statusListeners. r of 0 calls onSuccess, and any other
 * value calls onError with r as the code.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class SendCustomMessageHandler extends MessageHandler {
	@Override
	public void handle(final MilatroClient client, final ServicePacket packet) {
		client.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				packet.parseJson();
				try {
					int r = packet.requireInt("r");
					int requestId = packet.requireInt("requestId");
					StatusListener listener = RequestRegistry.statusListeners.get(requestId);
					if (listener != null) {
						if (r == 0) {
							listener.onSuccess();
						} else {
							listener.onError(new MilatroError(r, "Failed to send a custom message."));
						}
						// The listener is removed after one call, so a repeated reply with the
						// same requestId finds nothing and is ignored.
						RequestRegistry.statusListeners.remove(requestId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
