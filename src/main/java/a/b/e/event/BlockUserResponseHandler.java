/*
 * Handles the server's reply to a block-user request. It reports success to the StatusListener
 * registered under the reply's requestId when r is 0, and otherwise sends that listener a
 * MilatroError carrying r. Unlike most handlers here, it runs on the thread that calls handle
 * rather than on the client's executor.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class BlockUserResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
                packet.parseJson();
                try {

                    // A missing r or requestId throws JSONException, and then no listener is
                    // called.
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);

                    if (r == 0) {
                        listener.onSuccess();
                    } else{
                        MilatroError error = new MilatroError(r, "Fail to block");
                        listener.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
    }

}
