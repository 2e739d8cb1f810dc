/*
 * Handles the reply to a push-token unregister request on the client's executor. Replies for
 * another project or user are dropped. Otherwise, on success, it removes this user's entries from
 * the pending-unregister list kept in LocalStore under push_unregister. It then takes the
 * StatusListener registered under requestId out of the registry and reports success or an error
 * chosen by r.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.signaling.LocalStore;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushUnregisterResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {

                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    int projectId = packet.requireInt("projectId");
                    String userId = packet.requireString("userId");

                    // A reply for another project or user is dropped before the local list is
                    // edited.
                    if (projectId != client.getProjectId() || !userId.equals(client.getUserId())) {
                        return;
                    }

                    // error holds the text passed to MilatroError. On failure, any r other than 1
                    // or 2 leaves it empty.
                    boolean isSuccess = false;
                    String error = "";
                    Context context;
                    if (r == 0) {
                        isSuccess = true;
                        error = "Push token is unregistered successfully.";

                        String pushTokenStore = LocalStore.getInstance(context = client.getContext()).get("push_unregister");
                        if (pushTokenStore != null) {
                            try {
                                JSONArray jsonArray = new JSONArray(pushTokenStore);
                                JSONArray newJsonArray = new JSONArray();

                                String packageName = context.getPackageName();
                                // Entries are matched on a key made of package name, project id
                                // and user id joined by dots, for example pkg.7.u1 for project 7
                                // and user u1.
                                String userName = packageName + "." + client.getProjectId() + "." + client.getUserId();
                                JSONObject jsonObject = null;
                                // The loop walks the list from the end, so kept entries are stored
                                // in reverse order: [A, B, C] with B matching becomes [C, A].
                                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    // An entry without user_name throws here, and the catch below
                                    // then leaves the whole stored list unchanged.
                                    String uName = jsonObject.getString("user_name");
                                    if (uName == null || !uName.equals(userName)) {
                                        newJsonArray.put(jsonObject);
                                    }
                                }

                                // When nothing remains, the key is removed instead of storing an
                                // empty array.
                                if (newJsonArray.length() > 0) {
                                    LocalStore.getInstance(context).putString("push_unregister", newJsonArray.toString());
                                } else {
                                    LocalStore.getInstance(context).remove("push_unregister");
                                }
                            } catch (JSONException e) {
                                // A malformed stored list is left as it is
                            }
                        }
                    } else {
                        if (r == 1) {
                            error = "Fail to unregister push token. Package name is not configured.";
                        } else if (r == 2) {
                            error = "Fail to unregister push token. Device token does not exist.";
                        }
                    }

                    // remove, not get, takes the listener out of the registry, so a repeated reply
                    // with the same requestId reaches no listener.
                    StatusListener listener = RequestRegistry.statusListeners.remove(requestId);
                    if (listener != null) {
                        if (isSuccess) {
                            listener.onSuccess();
                        } else {
                            MilatroError err = new MilatroError(r, error);
                            listener.onError(err);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
