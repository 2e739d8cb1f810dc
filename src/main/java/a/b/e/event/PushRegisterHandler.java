/*
 * Records the outcome of a push-token registration. On the executor it treats r of 0 or 2 as
 * success and reports to any StatusListener waiting under the requestId. It then rewrites the
 * stored record under push_register_ plus the package name, keeping the existing token and setting
 * the status to registered or fail. ConnectHandler reads that same key on each successful connect
 * and resends the token whenever the status is not registered, so a fail saved here leads to a
 * later retry.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.LocalStore;
import app.signaling.RequestRegistry;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegisterHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    Context context = client.getContext();
                    String packageName = context.getPackageName();
                    String registerKey = "push_register_" + packageName;
                    StatusListener callback = RequestRegistry.statusListeners.get(requestId);
                    boolean success = false;
                    // These are the failure defaults; only an r of 0 or 2 replaces them with the
                    // success values.
                    String msg = "Fail to register push token. Package name is not configured.";
                    String status = "fail";
                    if (r == 0 || r == 2) {
                        success = true;
                        status = "registered";
                        msg = "Push token is registered successfully.";
                    }
                    if (callback != null) {
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onError(new MilatroError(r, msg));
                        }
                    }
                    String pushRegisterJson = LocalStore.getInstance(context).get(registerKey);
                    // Nothing is saved when no record was stored, and a record without a token
                    // throws and skips the save.
                    if (pushRegisterJson != null) {
                        JSONObject pushRegisterObject = new JSONObject(pushRegisterJson);
                        String token = pushRegisterObject.getString("token");
                        LocalStore.getInstance(context).saveRegistration(registerKey, token, status);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
