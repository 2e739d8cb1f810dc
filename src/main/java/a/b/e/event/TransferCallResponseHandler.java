/*
 * Completes a call-transfer request when the server's reply arrives. The work is handed to the
 * client's executor. There the packet is parsed, the result code r and requestId are read, and the
 * StatusListener registered under requestId is looked up in RequestRegistry. A zero r calls
 * onSuccess. Any other r becomes a MilatroError whose text comes from a fixed table by code. The
 * listener is then unregistered, so each request is settled once.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 *
 * Xử lý kết quả gói tin yêu cầu
 *
 */
public class TransferCallResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // handle returns at once; the listener is called later on the executor's thread.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();

                try {
                    // If r or requestId is missing, the error is only logged and the listener
                    // stays registered.
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    // A reply with no registered listener is dropped.
                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);

                    if (listener != null) {

                        // Zero is the only success code.
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            String errorMessage;
                            // Codes 1 to 6 have fixed messages. Any other non-zero r, including
                            // negative values, gets "Unknown error.".
                            switch (r) {
                                case 1:
                                    errorMessage = "Call not found.";
                                    break;
                                case 2:
                                    errorMessage = "User is null.";
                                    break;
                                case 3:
                                    errorMessage = "User not in call.";
                                    break;
                                case 4:
                                    errorMessage = "Json error";
                                    break;
                                case 5:
                                    errorMessage = "User id is null";
                                    break;
                                case 6:
                                    errorMessage = "This is not a call.";
                                    break;
                                default:
                                    errorMessage = "Unknown error.";
                                    break;
                            }
                            // Only the code picks the text; any message the server sends is not
                            // read. For example, r = 3 gives MilatroError(3, "User not in call.").
                            listener.onError(new MilatroError(r, errorMessage));
                        }

                        // The listener is removed only after its callback, so a second reply with
                        // the same requestId finds nothing.
                        RequestRegistry.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    // Nothing reaches the requester in this case; the parse failure is only
                    // printed.
                    e.printStackTrace();
                }
            }
        });
    }
}
