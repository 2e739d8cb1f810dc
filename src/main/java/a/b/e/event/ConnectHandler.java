/*
 * Handles the server's reply to the client's connect request, branching on the result code r. On r
 * == 0 it records the session identity and ICE servers, and stores or updates the user in
 * ChatDatabase. It then marks the connection monitor authenticated, replays pending push register
 * and unregister requests from LocalStore, reports the connection as new or as a reconnect,
 * fetches chat requests for chat agents and uploads stored call statistics. On r == 15 it swaps
 * the socket for a new ResponseDispatcher aimed at the server named in the packet. Any other r
 * closes the socket and maps the code to a MilatroError for the connection listener.
 */
package a.b.e.event;

import sdk.client.net.socket.ClientEventHandler;
import sdk.client.net.socket.ConnectionMonitor;
import sdk.client.net.socket.ResponseDispatcher;
import sdk.client.net.socket.SessionState;
import app.protocol.ServicePacket;
import sdk.core.media.IceServer;
import app.signaling.HostList;
import app.signaling.LocalStore;
import app.signaling.RequestRegistry;
import app.signaling.SignalingRequests;
import app.core.storage.ChatDatabase;

import android.content.Context;
import android.text.TextUtils;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListerner;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // All work runs as one task on client.getExecutor(). A JSONException anywhere below ends the task
        // with only a printed trace, and steps already done stay in place.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                // The listener is read once at the start, and every later use checks it for null,
                // so a client without one still runs every other step.
                final MilatroConnectionListener connectionListener = client.getConnectionListener();
                try {
                    packet.parseJson();
                    // r selects the branch: 0 is a successful connect, 15 is a redirect to another
                    // server, and any other value is a failure.
                    int r = packet.requireInt("r");
                    URI uri;
                    if (r == 0) {
                        boolean isChatAgent;
                        // The client is marked connected before the required fields are read, so a
                        // missing userId or connectionId throws after this flag is already set.
                        client.setConnected(true);
                        // obj carries only userId and connectionId. It reaches the client through
                        // onJsonMessage after the user and project ids are stored.
                        JSONObject obj = new JSONObject();
                        String userId = packet.requireString("userId");
                        // Unlike userId and connectionId, these fields are not read with the
                        // require methods; projectId falls back to 0 when absent.
                        String displayName = packet.getString("displayName");
                        int projectId = packet.getIntWithDefault("projectId", 0);
                        int connectionId = packet.requireInt("connectionId");
                        isChatAgent = packet.getBoolean("chatAgent");
                        obj.put("userId", userId);
                        obj.put("connectionId", connectionId);

                        // The ICE list is replaced only when ice_servers is present. Each entry
                        // needs urls, username and credential; a missing key throws JSONException,
                        // which ends the task before setServerList and before every step after it.
                        JSONArray listIceServer = packet.getArray("ice_servers");
                        if (listIceServer != null) {
                            LinkedList<IceServer> iceServers = new LinkedList<>();
                            for (int i = 0; i < listIceServer.length(); i++) {
                                JSONObject json = listIceServer.getJSONObject(i);
                                String url = json.getString("urls");
                                String username = json.getString("username");
                                String password = json.getString("credential");
                                iceServers.add(new IceServer(url, username, password));
                            }
                            MilatroVideo.setServerList(iceServers);
                        }

                        client.setUserId(userId);
                        client.setProjectId(projectId);
                        client.onJsonMessage(obj);

                        // This is an upsert keyed by userId: a new user is inserted and a known
                        // one is updated. In both cases a non-empty displayName overwrites the
                        // stored name.
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        User userInfo = chatDatabase.getUser(userId);
                        if (userInfo == null) {
                            userInfo = new User(userId);
                            if (!TextUtils.isEmpty(displayName)) {
                                userInfo.setName(displayName);
                            }
                            chatDatabase.insertUser(userInfo);
                        } else {
                            if (!TextUtils.isEmpty(displayName)) {
                                userInfo.setName(displayName);
                            }
                            chatDatabase.updateUser(userInfo);
                        }

                        ConnectionMonitor connectionMonitor = client.getConnectionWorker();
                        // The monitor is told of the authentication only if one exists.
                        if (connectionMonitor != null)
                            connectionMonitor.onAuthenticated();

                        Context context = client.getContext();
                        String packageName = context.getPackageName();
                        // The key is per package name and matches the key under which
                        // PushRegisterHandler saves the registration outcome.
                        String registerKey = "push_register_" + packageName;
                        String pushRegisterJson = LocalStore.getInstance(context).get(registerKey);
                        if (pushRegisterJson != null) {
                            try {
                                JSONObject object = new JSONObject(pushRegisterJson);
                                String status = object.getString("status");
                                // The token is resent whenever the stored status is anything other
                                // than registered, such as fail. A record missing status or token
                                // throws, and the catch here lets the steps below still run.
                                if (status == null || !status.equals("registered")) {
                                    String token = object.getString("token");
                                    int requestId;
                                    // Request ids come from the shared counter, incremented under
                                    // RequestRegistry.requestLock before use, so concurrent
                                    // senders each get a distinct id.
                                    synchronized (RequestRegistry.requestLock) {
                                        requestId = ++RequestRegistry.requestCounter;
                                    }
                                    SignalingRequests.sendPushDeviceTokenRegister(client, token, packageName, requestId);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Each stored unregister entry is sent with its own user_id and
                        // project_id, not the current user's. The stored list is not changed here.
                        final String unregister = LocalStore.getInstance(context).get("push_unregister");
                        if (unregister != null) {
                            try {
                                // A malformed entry throws and ends the loop, so entries after it
                                // are not sent in this pass.
                                JSONArray array = new JSONArray(unregister);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    final String token = object.getString("token");
                                    final String user_id = object.getString("user_id");
                                    final int project_id = object.getInt("project_id");
                                    int requestId;
                                    synchronized (RequestRegistry.requestLock) {
                                        requestId = ++RequestRegistry.requestCounter;
                                    }
                                    SignalingRequests.sendPushDeviceTokenUnregister(client, token, packageName, user_id, project_id, requestId);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Both branches report connected, and the flag passed to the listener is
                        // true only when client.isReconnecting() holds. Only the else branch calls
                        // client.setReconnecting(true) and starts the session, and it starts the session only if
                        // it is not already running.
                        if (client.isReconnecting()) {
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, true);
                            }
                            if (isChatAgent) {
                                // Chat agents fetch pending chat requests on every successful
                                // connect, whether new or a reconnect.
                                startChatRequests(ConnectHandler.this, client);
                            }
                        } else {
                            // The flag is set before the listener runs, so later successful
                            // connects on this client take the reconnect branch while it stays
                            // true.
                            client.setReconnecting(true);
                            if (connectionListener != null) {
                                connectionListener.onConnectionConnected(client, false);
                            }
                            SessionState session = client.getSession();
                            // The session is started at most once; a session already running is
                            // left alone.
                            if (!session.isStarted()) {
                                session.start();
                            }
                            if (isChatAgent) {
                                startChatRequests(ConnectHandler.this, client);
                            }
                        }

                        // stored call stats are uploaded per call, in chunks of about 60 entries
                        String jsonStats = LocalStore.getInstance(context).get("stats");
                        // An absent or empty stats string skips the upload. Invalid JSON throws to
                        // the outer catch, by which point every connect step above has already
                        // run.
                        if (jsonStats != null && jsonStats.length() > 0) {
                            JSONArray stats = new JSONArray(jsonStats);
                            if (stats.length() > 0) {
                                for (int i = 0; i < stats.length(); i++) {
                                    JSONObject stat = stats.getJSONObject(i);
                                    Iterator<String> iterator = stat.keys();
                                    // Only the first key of each stat object is used as the call
                                    // id, and any further keys are ignored.
                                    String callId = iterator.next();
                                    JSONArray callStat = stat.getJSONArray(callId);
                                    if (callStat != null && callStat.length() > 0) {
                                        // Worked case for 130 entries: one send goes out at j = 60
                                        // with 61 entries (j 0 to 60), one at j = 120 with 60
                                        // entries, and one at j = 129 with the last 9. A list of
                                        // 60 or fewer entries is sent whole in one call.
                                        if (callStat.length() > 60) {
                                            JSONArray arr = new JSONArray();
                                            for (int j = 0; j < callStat.length(); j++) {
                                                JSONObject callStatObj = callStat.getJSONObject(j);
                                                arr.put(callStatObj);
                                                if ((j > 0 && j % 60 == 0) || j == callStat.length() - 1) {
                                                    SignalingRequests.sendCallTraceLog(context, client.getSessionToken(), callId, client.getDeviceId(), arr);
                                                    arr = new JSONArray();
                                                }
                                            }
                                        } else {
                                            SignalingRequests.sendCallTraceLog(context, client.getSessionToken(), callId, client.getDeviceId(), callStat);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (r == 15) {
                        // Redirect: change_to_server must parse as a URI. On a syntax error the
                        // exception is printed and no switch happens.
                        String changeToServer = packet.requireString("change_to_server");
                        try {
                            uri = new URI(changeToServer);
                            // The URI host fills both the address and the SSL-accepted IP. A URI
                            // without a port gives -1 from getPort.
                            SocketAddress socketAddress = new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());
                            // HostList.serverAddress is static, so the new target is seen by every
                            // later reader of that field.
                            HostList.serverAddress = socketAddress;
                            client.setRetryCount(-1);
                            client.setStatus(0);

                            String ip = socketAddress.getIp();
                            String ipv4 = "";
                            String ipv6 = "";
                            try {
                                // When the host resolves to several addresses, the last IPv4 and
                                // the last IPv6 address seen are kept. A resolution failure leaves
                                // both strings empty.
                                InetAddress[] addresses = InetAddress.getAllByName(ip);
                                if (addresses != null) {
                                    for (InetAddress addr : addresses) {
                                        if (addr != null) {
                                            if (addr instanceof Inet4Address) {
                                                ipv4 = addr.getHostAddress();
                                            } else if (addr instanceof Inet6Address) {
                                                ipv6 = addr.getHostAddress();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            boolean hasLocalIpv4 = false;
                            try {
                                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                                if (interfaces != null) {
                                    while (interfaces.hasMoreElements()) {
                                        NetworkInterface networkInterface = interfaces.nextElement();
                                        Enumeration<InetAddress> enumeration = networkInterface.getInetAddresses();
                                        if (enumeration != null) {
                                            while (enumeration.hasMoreElements()) {
                                                InetAddress inetAddress = enumeration.nextElement();
                                                String hostAddress = inetAddress.getHostAddress();
                                                // The flag is set when any non-loopback local
                                                // address has a text form shorter than 17
                                                // characters. Every dotted IPv4 address meets this,
                                                // being at most 15 characters long.
                                                if (hostAddress != null && !inetAddress.isLoopbackAddress() && hostAddress.length() < 17) {
                                                    hasLocalIpv4 = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // pick the resolved address matching the local address check, else keep the host's ip
                            if (hasLocalIpv4) {
                                if (ipv4.length() > 0)
                                    ip = ipv4;
                            } else if (ipv6.length() > 0)
                                ip = ipv6;

                            // The new dispatcher reuses the current socket's event handler and
                            // options, so it must be built from client.getSocket() before
                            // setSocket replaces that socket.
                            final ResponseDispatcher manager = new ResponseDispatcher(client.getSocket().getEventHandler(), ip, HostList.serverAddress.getPort(), client.getSocket().getOptions(), HostList.serverAddress.getSslAcceptedIP());
                            client.setSocket(manager);

                            // The connection monitor and the session each hold their own
                            // dispatcher. Both are pointed at the new one so neither keeps using
                            // the old socket.
                            ConnectionMonitor connectionMonitor = client.getConnectionWorker();
                            if (connectionMonitor != null) {
                                connectionMonitor.setDispatcher(manager);
                            }

                            SessionState sessionMonitor = client.getSession();
                            if (sessionMonitor != null) {
                                sessionMonitor.setDispatcher(manager);
                            }

                            try {
                                // A start failure is only printed; the new dispatcher stays
                                // installed on the client, monitor and session.
                                manager.start();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } catch (URISyntaxException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Failure: the event handler is disabled before the dispatcher is closed.
                        // client.setConnecting(false) runs even when no dispatcher exists.
                        ResponseDispatcher manager = client.getSocket();
                        if (manager != null) {
                            ClientEventHandler handler = manager.getEventHandler();
                            if (handler != null) {
                                handler.setEnabled(false);
                            }
                            manager.close();
                        }
                        client.setConnecting(false);
                        if (connectionListener != null) {
                            MilatroError error;
                            // Codes 1 to 8, 10, 11 and 12 have fixed messages. Any other code,
                            // such as 9, gets Authentication failed, with r kept as the error
                            // code.
                            switch (r) {
                                case 1:
                                    error = new MilatroError(1, "Access token is missing.");
                                    connectionListener.onConnectionError(client, error);
                                    break;
                                case 2:
                                    error = new MilatroError(2, "Access token can not be decoded.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                case 3:
                                    error = new MilatroError(3, "Access token format is invalid.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                case 4:
                                    error = new MilatroError(4, "HS256 must be used to generate the access token.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                case 5:
                                    error = new MilatroError(5, "API key is not found.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                case 6:
                                    error = new MilatroError(6, "Access token is expired or invalid.");
                                    connectionListener.onConnectionError(client, error);
                                    // Only an expired or invalid token also asks the listener for
                                    // a new token, and this happens after the error is reported.
                                    connectionListener.onRequestNewToken(client);
                                    break;

                                case 7:
                                    error = new MilatroError(7, "Access token payload is incorrect.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                case 8:
                                    error = new MilatroError(8, "Project is not found.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                case 10:
                                    error = new MilatroError(10, "Invalid signature.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                case 11:
                                    error = new MilatroError(11, "Account expired.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                case 12:
                                    error = new MilatroError(12, "Account deactivated.");
                                    connectionListener.onConnectionError(client, error);
                                    break;

                                default:
                                    error = new MilatroError(r, "Authentication failed.");
                                    connectionListener.onConnectionError(client, error);
                                    break;
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches pending chat requests and passes each one to the live-chat listener in list order.
     * NORMAL requests go to onReceiveChatRequest and every other type goes to
     * onReceiveTransferChatRequest. A null listener skips the calls, but the list is still walked.
     */
    public final void dispatchChatRequests(final MilatroClient client) {
        client.getChatRequests(new CallbackListener<List<ChatRequest>>() {
            @Override
            public void onSuccess(List<ChatRequest> chatRequestList) {
                LiveChatEventListerner listener = client.getLiveChatEventListener();
                for (int i = 0; i < chatRequestList.size(); i++) {
                    ChatRequest chatRequest = chatRequestList.get(i);
                    if (chatRequest.getRequestType() == ChatRequest.RequestType.NORMAL) {
                        if (listener != null) {
                            listener.onReceiveChatRequest(chatRequest);
                        }
                    } else {
                        if (listener != null) {
                            listener.onReceiveTransferChatRequest(chatRequest);
                        }
                    }
                }
            }
        });
    }

    /**
     * Delegates to the given handler's dispatchChatRequests; the connect task passes
     * ConnectHandler.this.
     */
    public static void startChatRequests(ConnectHandler connectHandler, MilatroClient client) {
        connectHandler.dispatchChatRequests(client);
    }
}
