package com.milatro;

import app.signaling.HostList;
import app.signaling.LocalStore;
import app.signaling.RequestRegistry;
import app.signaling.ServerConfig;
import app.signaling.SignalingRequests;
import app.core.storage.ChatDatabase;
import sdk.client.model.PendingMessage;
import sdk.client.net.socket.ClientEventHandler;
import sdk.client.net.socket.ConnectionMonitor;
import sdk.client.net.socket.ResponseDispatcher;
import sdk.client.net.socket.SessionState;
import app.protocol.RequestType;
import app.protocol.ServicePacket;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.Queue;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.messaging.listeners.LiveChatEventListerner;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MilatroClient connects to the Milatro server as a particular user, to make and receive calls and messages and
 * to register for push notifications.
 */
@SuppressWarnings("unchecked")
public class MilatroClient {

    public static final ConcurrentHashMap<Integer, MilatroRoom> roomsByRequestId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall> callsById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall2> calls2ById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall> callsByStringId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall2> calls2ByStringId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ServicePacket> outgoingMessages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, LinkedBlockingQueue<PendingMessage>> pendingQueues = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, PendingMessage> signalingMessages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Conversation> conversations = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, CallbackListener> callbacks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Message> messages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroVideoTrack> videoTracks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ChatRequest> chatRequests = new ConcurrentHashMap<>();
    public final ScheduledExecutorService executor;
    public MilatroConnectionListener connectionListener;
    public ChangeEventListenter changeEventListener;
    public UserTypingEventListener userTypingListener;
    public LiveChatEventListerner liveChatListener;
    public Context context;
    public String token;
    public String sessionToken;
    public int retryCount;
    public int status;
    public String deviceId;
    public String userId;
    public int projectId;
    public boolean connecting;
    public boolean reconnecting;
    public ConnectionMonitor connectionWorker;
    public SessionState session;
    public ResponseDispatcher socket;
    public boolean connected;

    /**
     * MilatroClient init with android context
     *
     * @param context the current Android context
     */
    public MilatroClient(Context context) {
        // The executor is single-threaded, so every task given to it runs one at a time, in
        // submission order.
        this.context = context;
        executor = Executors.newSingleThreadScheduledExecutor();
        SharedPreferences preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        deviceId = preferences.getString("device_id", null);
        // The device id is created once and kept in preferences, so every client on this install
        // shares it. Example: "android-" followed by a 36-character random UUID. commit() writes
        // synchronously, so the id is stored before the constructor returns.
        if (deviceId == null) {
            deviceId = "android-" + UUID.randomUUID();
            preferences.edit().putString("device_id", deviceId).commit();
        }
        this.connectionWorker = new ConnectionMonitor(this);
        this.session = new SessionState();
        //Init database
        ChatDatabase.getInstance(context);
    }

    /**
     * Get the listener that is notified of milatroClient connection events.
     *
     * @return MilatroConnectionListener this listener
     */
    public MilatroConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * Register a listener that is notified of milatroClient connection events.
     *
     * @param connectionListener A <code>MilatroConnectionListener</code> object. If you want to stop receiving notify,
     *                           you may pass in null.
     */
    public void setConnectionListener(MilatroConnectionListener connectionListener) {
        // Unlike the other listener setters, this one is queued on the executor. The new listener
        // therefore takes effect only after connect and disconnect tasks already queued have run.
        executor.execute(() -> {
            this.connectionListener = connectionListener;
        });
    }

    /**
     * Get the listener that is notified of MilatroChange-related events.
     *
     * @return ChangeEventListenter this listener
     */
    public ChangeEventListenter getChangeEventListener() {
        return changeEventListener;
    }

    /**
     * Register a listener that is notified of MilatroChange-related events.
     *
     * @param changeEventListener A <code>ChangeEventLister</code> object. If you want to stop receiving notify, you may
     *                            pass in null.
     */
    public void setChangeEventListenter(ChangeEventListenter changeEventListener) {
        this.changeEventListener = changeEventListener;
    }

    /**
     * Get the listener that is notify user is typing or not
     *
     * @return UserTypingEventListener this listener
     */
    public UserTypingEventListener getUserTypingEventListener() {
        return userTypingListener;
    }

    /**
     * Register a listener that is notify user is typing or not
     *
     * @param userTypingListener The listener is UserTypingEventListener
     */
    public void setUserTypingEventListener(UserTypingEventListener userTypingListener) {
        this.userTypingListener = userTypingListener;
    }

    /**
     * Get the listener that is notified of events of livechat conversation.
     *
     * @return LiveChatEventListerner this listener
     */
    public LiveChatEventListerner getLiveChatEventListener() {
        return liveChatListener;
    }

    /**
     * Register a listener that is notified of events of live chat conversation.
     *
     * @param liveChatListener The listener is LiveChatEventListerner
     */
    public void setLiveChatEventListerner(LiveChatEventListerner liveChatListener) {
        this.liveChatListener = liveChatListener;
    }

    /**
     * Get the connection worker.
     *
     * @return ConnectionMonitor the connection worker
     */
    public ConnectionMonitor getConnectionWorker() {
        return connectionWorker;
    }

    /**
     * Get the session of MilatroClient.
     *
     * @return the session
     */
    public SessionState getSession() {
        return session;
    }

    /**
     * Check that if the client is connected to server.
     *
     * @return true if successfully connected to the server
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Set the connected state.
     *
     * @param connected A boolean
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Set the connecting state.
     *
     * @param connecting A boolean
     */
    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Get socket.
     *
     * @return ResponseDispatcher the ResponseDispatcher
     */
    public ResponseDispatcher getSocket() {
        return socket;
    }

    /**
     * Set socket.
     *
     * @param socket The socket is ResponseDispatcher
     */
    public void setSocket(ResponseDispatcher socket) {
        this.socket = socket;
    }

    /**
     * Check that if the client is reconnecting to Milatro server.
     *
     * @return true if the client is reconnecting to Milatro server
     */
    public boolean isReconnecting() {
        return this.reconnecting;
    }

    /**
     * Set the reconnecting state.
     *
     * @param reconnecting A boolean
     */
    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    /**
     * Get current context
     *
     * @return Context the current Android context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Get session token.
     *
     * @return session token
     */
    public String getSessionToken() {
        return this.sessionToken;
    }

    /**
     * Set session token.
     *
     * @param sessionToken A session token
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Get list rooms that client is joined.
     *
     * @return A ConcurrentHashMap of rooms
     */
    public ConcurrentHashMap<String, MilatroRoom> getRooms() {
        return rooms;
    }

    /**
     * Get list callId by id
     *
     * @return A ConcurrentHashMap of callId
     */
    public ConcurrentHashMap<Integer, MilatroCall> getCallsById() {
        return callsById;
    }

    /**
     * Get list call2Id by id
     *
     * @return A ConcurrentHashMap of call2Id
     */
    public ConcurrentHashMap<Integer, MilatroCall2> getCalls2ById() {
        return calls2ById;
    }

    /**
     * Get list callId by stringId
     *
     * @return A ConcurrentHashMap of callId
     */
    public ConcurrentHashMap<String, MilatroCall> getCallsByStringId() {
        return callsByStringId;
    }

    /**
     * Get list call2Id by stringId
     *
     * @return A ConcurrentHashMap of call2Id
     */
    public ConcurrentHashMap<String, MilatroCall2> getCalls2ByStringId() {
        return calls2ByStringId;
    }

    /**
     * Get outgoing messages
     *
     * @return A ConcurrentHashMap of outgoingMessages
     */
    public ConcurrentHashMap<String, ServicePacket> getOutgoingMessages() {
        return outgoingMessages;
    }

    /**
     * Get pending queues
     *
     * @return A ConcurrentHashMap of pendingQueues
     */
    public ConcurrentHashMap<String, LinkedBlockingQueue<PendingMessage>> getPendingQueues() {
        return pendingQueues;
    }

    /**
     * Get all signalingMessage
     *
     * @return A ConcurrentHashMap of signalingMessage
     */
    public ConcurrentHashMap<String, PendingMessage> getSignalingMessages() {
        return signalingMessages;
    }

    /**
     * Get all conversation was detected
     *
     * @return A ConcurrentHashMap of conversations
     */
    public ConcurrentHashMap<String, Conversation> getConversations() {
        return conversations;
    }

    /**
     * Get all messages was detected
     *
     * @return A ConcurrentHashMap of messages
     */
    public ConcurrentHashMap<Integer, Message> getMessages() {
        return messages;
    }

    /**
     * Get all callbacks
     *
     * @return A ConcurrentHashMap of callbacks
     */
    public ConcurrentHashMap<Integer, CallbackListener> getCallbacks() {
        return callbacks;
    }

    /**
     * Get all video tracks
     *
     * @return A ConcurrentHashMap of videoTracks
     */
    public ConcurrentHashMap<Integer, MilatroVideoTrack> getVideoTracks() {
        return videoTracks;
    }

    /**
     * Get all chatRequests
     *
     * @return A ConcurrentHashMap of chatRequests
     */
    public ConcurrentHashMap<String, ChatRequest> getChatRequestMap() {
        return chatRequests;
    }

    /**
     * Get executor
     *
     * @return ScheduledExecutorService
     */
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    /**
     * Get the deviceId.
     *
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get the userId.
     *
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Set the userId.
     *
     * @param userId the userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get the projectId.
     *
     * @return The projectId
     */
    public int getProjectId() {
        return projectId;
    }

    /**
     * Set the projectId.
     *
     * @param projectId The projectId
     */
    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    /**
     * Receive a JSON message; this implementation ignores it.
     *
     * @param json The json is JSONObject
     */
    public void onJsonMessage(JSONObject json) {
    }

    /**
     * Get the token.
     *
     * @return token
     */
    public String getToken() {
        return token;
    }

    /**
     * Set the token.
     *
     * @param token the token.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Get the retryCount.
     *
     * @return retryCount
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Set the retryCount.
     *
     * @param retryCount retryCount
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Get the status.
     *
     * @return status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set the status.
     *
     * @param status status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Authenticate the Token and initiates a connection to Milatro server.
     *
     * @param sessionToken Access token.
     */
    public void connect(final String sessionToken) {
        executor.execute(() -> {
            // All connect and disconnect work runs on the single-thread executor, so these checks
            // and setConnecting(true) cannot interleave with another queued connect. A second
            // connect() queued before the first finishes sees connecting set and does nothing.
            if (!connecting && !isConnected()) {
                setConnecting(true);
                // HostList.hosts is static and shared by every client. The default host is added
                // to that shared list, so later clients see it too. Only the first entry is ever
                // used here.
                if (HostList.hosts.isEmpty()) {
                    HostList.hosts.add(new SocketAddress("v1.milatro.com", 9879, "v1.milatro.com"));
                }
                SocketAddress socketAddress = HostList.hosts.get(0);

                //reset status to default value
                setStatus(0);
                setSessionToken(sessionToken);
                String host = socketAddress.getIp();
                String hostV4 = "";
                String hostV6 = "";
                try {
                    InetAddress[] inetAddress = InetAddress.getAllByName(socketAddress.getIp());
                    if (inetAddress != null) {
                        // When a name resolves to several addresses of one family, the last one in
                        // the array wins. Resolution failure leaves both strings empty, so the
                        // configured name is used as is.
                        for (InetAddress inetAddress1 : inetAddress) {
                            if (inetAddress1 != null) {
                                if (inetAddress1 instanceof Inet4Address) {
                                    hostV4 = inetAddress1.getHostAddress();
                                } else if (inetAddress1 instanceof Inet6Address) {
                                    hostV6 = inetAddress1.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // a non-loopback address of at most 16 characters means an IPv4 address is available
                boolean hasIpv4Address = false;

                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
                            .getNetworkInterfaces();
                    if (networkInterfaces != null) {
                        while (networkInterfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = networkInterfaces
                                    .nextElement();
                            Enumeration<InetAddress> inetAddresses = networkInterface
                                    .getInetAddresses();
                            if (inetAddresses != null) {
                                while (inetAddresses.hasMoreElements()) {
                                    InetAddress inetAddress = inetAddresses.nextElement();
                                    String addr = inetAddress.getHostAddress();
                                    if (addr != null && !inetAddress.isLoopbackAddress() && addr.length() < 17) {
                                        hasIpv4Address = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The resolved IPv4 address is used when the device seems to have IPv4, and the
                // resolved IPv6 address otherwise. If the wanted family did not resolve, host
                // stays the configured name and the socket resolves it itself.
                if (hasIpv4Address) {
                    if (hostV4.length() > 0) {
                        host = hostV4;
                    }
                } else {
                    if (hostV6.length() > 0) {
                        host = hostV6;
                    }
                }
                // disconnect() sets the worker and session to null. They are rebuilt here so that
                // connect() after disconnect() works on fresh objects.
                if (getConnectionWorker() == null) {
                    connectionWorker = new ConnectionMonitor(MilatroClient.this);
                }
                if (getSession() == null) {
                    session = new SessionState();
                }
                ClientEventHandler eventHandler = new ClientEventHandler(MilatroClient.this);
                setSocket(new ResponseDispatcher(eventHandler, host, socketAddress.getPort(), true, socketAddress.getSslAcceptedIP()));
                // The worker and the session must point at the new socket before either is
                // started. Otherwise they would still hold the socket from an earlier connection,
                // or null.
                getConnectionWorker().dispatcher = getSocket();
                getSession().dispatcher = getSocket();

                //start the connection worker and the socket
                try {
                    // A worker still running from an earlier connection is reused rather than
                    // started twice.
                    if (!getConnectionWorker().running) {
                        getConnectionWorker().start();
                    }
                } catch (Exception e) {
                    setConnecting(false);
                    e.printStackTrace();
                }
                // The socket is started even if starting the worker threw. A failure in either
                // clears connecting, so a later connect() may try again.
                try {
                    getSocket().start();
                } catch (Exception e) {
                    setConnecting(false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Terminate a connection to Milatro server.
     */
    public void disconnect() {
        executor.execute(() -> {
            //Clean local lists.
            getCallsByStringId().clear();
            getCalls2ByStringId().clear();
            getCallsById().clear();
            getCalls2ById().clear();
            getOutgoingMessages().clear();
            roomsByRequestId.clear();
            getRooms().clear();
            // stop the connection worker, the session and the socket
            synchronized (RequestRegistry.requestLock) {
                if (getConnectionWorker() != null) {
                    getConnectionWorker().running = false;
                    connectionWorker = null;
                }
                if (getSession() != null) {
                    getSession().active = false;
                    session = null;
                }
                if (getSocket() != null) {
                    if (getSocket().clientEventHandler != null) {
                        getSocket().clientEventHandler.active = false;
                    }
                    // disconnect() is called on the socket only when it reports being connected.
                    // The reference is set to null either way, so connect() builds a new one.
                    if (getSocket().isConnected()) {
                        getSocket().disconnect();
                    }
                    setSocket(null);
                }
            }
            //reset the connected, connecting and reconnecting states.
            setConnected(false);
            setConnecting(false);
            setReconnecting(false);
        });
    }

    /**
     * Store an "sdp" signaling message, or queue any other signaling message, under the given id.
     *
     * @param id      The id is String
     * @param message The message is PendingMessage
     */
    public void addSignalingMessage(String id, PendingMessage message) {
        // An "sdp" message replaces any earlier "sdp" message stored under the same id, so at most
        // one is kept per id. All other types are queued in arrival order per id. message.type
        // must not be null.
        if (message.type.equals("sdp")) {
            signalingMessages.put(id, message);
        } else {
            // The get-then-put is not one atomic step. Adding to one id from two threads at once
            // can leave one queue replacing the other.
            LinkedBlockingQueue<PendingMessage> queue = pendingQueues.get(id);
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
                queue.add(message);
                pendingQueues.put(id, queue);
            } else {
                queue.add(message);
            }
        }
    }

    /**
     * Register a device to receive push notifications.
     *
     * @param deviceToken The device push token
     * @param callback    The callback is StatusListener
     */
    public void registerPushToken(String deviceToken, StatusListener callback) {
        if (!connected && callback != null) {
            MilatroError error = new MilatroError(-1, "MilatroClient not connected.");
            callback.onError(error);
        }
        String appId = getContext().getPackageName();
        // The key is "push_register_" plus the package name, e.g. "push_register_com.example.app".
        // Registration state is saved as "registering" before the request is sent.
        final String key = "push_register_" + appId;
        LocalStore.getInstance(getContext()).saveRegistration(key, deviceToken, "registering");
        // Not connected: the callback has its error; the next login sends the saved token.
        if (!connected) {
            return;
        }
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            // Request ids come from one static counter shared by all clients. It is incremented
            // under requestLock so each request gets a distinct id. The reply is matched back to
            // the listener by this id.
            requestId = ++RequestRegistry.requestCounter;
        }
        // StatusListener callbacks go into RequestRegistry.statusListeners. CallbackListener callbacks
        // go into this client's callbacks map. A reply handler must look in the map that matches
        // the request type.
        RequestRegistry.statusListeners.put(requestId, callback);
        SignalingRequests.sendPushDeviceTokenRegister(MilatroClient.this, deviceToken, appId, requestId);
    }

    /**
     * Unregister push notifications for this device.
     *
     * @param deviceToken The device push token
     * @param callback    The callback is StatusListener
     */
    public void unregisterPushToken(String deviceToken, StatusListener callback) {
        // Unregistering needs a live connection. Without one the callback, if given, gets error -1
        // and nothing is stored or sent.
        if (!connected) {
            if (callback != null) {
                MilatroError error = new MilatroError(-1, "MilatroClient not connected.");
                callback.onError(error);
            }
            return;
        }
        String appId = getContext().getPackageName();
        // The key combines package, project and user, e.g. "com.example.app.12.user1", so each
        // user of each project has its own unregistration record.
        final String key = appId + "." + projectId + "." + userId;
        LocalStore.getInstance(getContext()).saveUnregistration(key, deviceToken, userId, projectId);
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, callback);
        SignalingRequests.sendPushDeviceTokenUnregister(MilatroClient.this, deviceToken, appId, userId, projectId, requestId);
    }

    /**
     * Send a custom message to another client.
     *
     * @param toUserId The toUserId id the user id of the receiver client
     * @param args     The args is the message to send
     * @param callback The callback is StatusListener
     */
    public void sendCustomMessage(String toUserId, JSONObject args, StatusListener callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, callback);
        ServicePacket packet = new ServicePacket(RequestType.CUSTOM_MESSAGE);
        packet.put("requestId", requestId);
        packet.put("toUser", toUserId);
        packet.put("message", args);
        // The packet is sent only while a connection worker exists. After disconnect() the worker
        // is null and the packet is not sent.
        if (getConnectionWorker() != null)
            getConnectionWorker().send(packet);
    }

    /**
     * Change attribute of client
     *
     * @param attribute The attribute is String
     * @param value     The value is String
     * @param callback  The callback is StatusListener
     */
    public void changeAttribute(String attribute, String value, StatusListener callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, callback);
        ServicePacket packet = new ServicePacket(RequestType.CHANGE_ATTRIBUTE);
        packet.put("requestId", requestId);
        packet.put("attribute", attribute);
        packet.put("value", value);
        if (getConnectionWorker() != null)
            getConnectionWorker().send(packet);
    }

    /**
     * Create new conversation with a list of user
     *
     * @param participants The participants is a list of User
     * @param callback     The callback is CallbackListener
     */
    public void createConversation(List<User> participants, CallbackListener<Conversation> callback) {
        createConversation(participants, null, callback);
    }

    /**
     * Create new conversation with a list of user and options
     *
     * @param participants The participants is a list of User
     * @param options      The options is ConversationOptions
     * @param callback     The callback is CallbackListener
     */
    public void createConversation(List<User> participants, ConversationOptions options, CallbackListener<Conversation> callback) {
        // Creating a conversation needs the user id set by a completed connection. callback must
        // be non-null on this path.
        if (userId == null) {
            MilatroError error = new MilatroError(-1, "MilatroClient has not connected yet.");
            callback.onError(error);
            return;
        }
        String name = "";
        boolean isGroup = false;
        boolean isDistinct = false;
        if (options != null) {
            name = options.getName();
            isGroup = options.isGroup();
            isDistinct = options.isDistinct();
        }
        // A null name from the options becomes "" so the packet always carries a string.
        if (name == null)
            name = "";
        boolean existSelf = false;
        for (int i = 0; i < participants.size(); i++) {
            String participantId = participants.get(i).getUserId();
            if (participantId != null && participantId.equals(userId)) {
                existSelf = true;
                break;
            }
        }
        // The current user is added to the caller's list when absent. The list is changed in
        // place, so it must support add().
        if (!existSelf) {
            participants.add(new User(userId));
        }
        // The local id is the device id, "-conversation-" and the current time in ms, e.g.
        // "android-…-conversation-1700000000000". It is distinct per device and per millisecond.
        // It keys the conversation in the conversations map until the server answers.
        String localDbId = this.deviceId + "-conversation-" + System.currentTimeMillis();
        Conversation conversation = new Conversation();
        conversation.setClientId(userId);
        conversation.setName(name);
        conversation.setGroup(isGroup);
        conversation.setDistinct(isDistinct);
        conversation.setParticipants(participants);
        conversation.setLocalId(localDbId);
        conversations.put(localDbId, conversation);
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        ServicePacket packet = new ServicePacket(RequestType.CHAT_CREATE_CONVERSATION);
        packet.put("requestId", requestId);
        packet.put("localDbId", conversation.getLocalId());
        packet.put("distinct", conversation.isDistinct());
        packet.put("isGroup", conversation.isGroup());
        name = conversation.getName();
        if (name == null)
            name = "";
        packet.put("name", name);
        // participantsInfo lists every participant, the current user included. The participants
        // array leaves the current user out, because the server takes that user from the session.
        JSONArray participantsInfo = new JSONArray();
        JSONArray pArray = new JSONArray();
        String clientId = conversation.getClientId();
        for (User u : conversation.getParticipants()) {
            String uId = u.getUserId();
            JSONObject obj = new JSONObject();
            try {
                obj.put("userId", uId);
                obj.put("display_name", u.getName());
                obj.put("avatar_url", u.getAvatarUrl());
                participantsInfo.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A participant whose id is null is still put into participants, as a JSON null.
            if (uId != null && clientId != null && uId.equals(clientId))
                continue;

            pArray.put(u.getUserId());
        }
        packet.put("participants", pArray);
        packet.put("participantsInfo", participantsInfo);
        if (getConnectionWorker() != null) {
            getConnectionWorker().send(packet);
        }
    }

    /**
     * Get all conversation local by userId
     *
     * @param userId   The userId is String
     * @param callback The callback is CallbackListener
     */
    public void getLocalConversations(final String userId, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // callback must be non-null when userId is null.
                if (userId == null) {
                    MilatroError error = new MilatroError(-1, "User id is null.");
                    callback.onError(error);
                    return;
                }
                List<Conversation> conversations = ChatDatabase.getInstance(getContext()).getConversations(userId);
                // An empty local result is reported as error -3, not as success with an empty
                // list. getLiveChat below instead reports an empty list as success.
                if (conversations.size() > 0) {
                    if (callback != null) {
                        callback.onSuccess(conversations);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            }
        });
    }

    /**
     * Get all conversation live chat local by userId and isActive param
     *
     * @param userId   The userId is String
     * @param isActive The isActive is boolean
     * @param callback The callback is CallbackListener
     */
    public void getLiveChat(final String userId, final boolean isActive, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    MilatroError error = new MilatroError(-1, "User id is null.");
                    callback.onError(error);
                    return;
                }
                List<Conversation> conversations = ChatDatabase.getInstance(getContext()).getLiveChat(userId, isActive);
                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            }
        });
    }

    /**
     * Get last conversations from the server.
     *
     * @param count    The number of conversations you get.
     * @param callback The callback is CallbackListener
     */
    public void getLastConversations(int count, final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        // The two times bound the conversations wanted, from 0 to Long.MAX_VALUE, so nothing is
        // excluded by time. The last two flags select group conversations and unread
        // conversations.
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, 0, Long.MAX_VALUE, count, false, false);
    }

    /**
     * Get last conversations from the server with flag type.
     *
     * @param count    The number of conversations you get.
     * @param isGroup  Flag type.
     * @param callback The callback is CallbackListener
     */
    public void getLastConversations(int count, boolean isGroup, final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, 0, Long.MAX_VALUE, count, isGroup, false);
    }

    /**
     * Get unread conversation from the server.
     *
     * @param count    The number of conversations you get.
     * @param callback The callback is CallbackListener
     */
    public void getLastUnreadConversations(int count, final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, 0, Long.MAX_VALUE, count, false, true);
    }

    /**
     * Get conversations after a time from the server.
     *
     * @param timeInMilis The time format is milisecond.
     * @param count       The number of conversations you get.
     * @param callback    The callback is CallbackListener
     */
    public void getConversationsAfter(long timeInMilis, int count, final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        // The given time is the lower bound, with no upper bound. Only conversations after
        // timeInMilis are asked for.
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, timeInMilis, Long.MAX_VALUE, count, false, false);
    }

    /**
     * Get conversations after a time from the server with conversation type.
     *
     * @param timeInMilis The time format is milisecond.
     * @param count       The number of conversations you get.
     * @param isGroup     Type of conversation.
     * @param callback    The callback is CallbackListener
     */
    public void getConversationsAfter(long timeInMilis, int count, boolean isGroup,
                                      final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, timeInMilis, Long.MAX_VALUE, count, isGroup, false);
    }

    /**
     * Get unread conversations after a time from the server.
     *
     * @param timeInMilis The time format is milisecond.
     * @param count       The number of conversations you get.
     * @param callback    The callback is CallbackListener
     */
    public void getUnreadConversationsAfter(long timeInMilis, int count, final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, timeInMilis, Long.MAX_VALUE, count, false, true);
    }

    /**
     * Get conversations before a time from the server.
     *
     * @param timeInMilis The time format is milisecond.
     * @param count       The number of conversations you get.
     * @param callback    The callback is CallbackListener
     */
    public void getConversationsBefore(long timeInMilis, int count, final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        // 0 is the lower bound and the given time the upper bound. Only conversations before
        // timeInMilis are asked for.
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, 0, timeInMilis, count, false, false);
    }

    /**
     * Get conversations before a time from the server.
     *
     * @param timeInMilis The time format is milisecond.
     * @param count       The number of conversations you get.
     * @param isGroup     Type of conversation.
     * @param callback    The callback is CallbackListener
     */
    public void getConversationsBefore(long timeInMilis, int count, boolean isGroup,
                                       final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, 0, timeInMilis, count, isGroup, false);
    }

    /**
     * Get unread conversations before a time from the server.
     *
     * @param timeInMilis The time format is milisecond.
     * @param count       The number of conversations you get.
     * @param callback    The callback is CallbackListener
     */
    public void getUnreadConversationsBefore(long timeInMilis, int count, final CallbackListener<List<Conversation>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        SignalingRequests.sendChatConversationLoad(requestId, MilatroClient.this, 0, timeInMilis, count, false, true);
    }

    /**
     * Get conversation by id, from local first, if it doesn't exist on local, then get from server
     *
     * @param convId   The convId is a String
     * @param callback The callback is CallbackListener
     */
    public void getConversation(String convId, CallbackListener<Conversation> callback) {
        executor.execute(() -> {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            // The callback is registered before the local lookup, so the id is ready if the
            // request goes to the server.
            getCallbacks().put(requestId, callback);
            Conversation conversation = null;
            // The local database is only searched once a user id is known. Before connecting, the
            // request always goes to the server.
            if (getUserId() != null)
                conversation = ChatDatabase.getInstance(getContext()).getConversation(convId, getUserId());
            if (conversation != null) {
                callback.onSuccess(conversation);
            } else {
                SignalingRequests.sendGetConversation(requestId, MilatroClient.this, convId);
            }
        });
    }

    /**
     * Get conversation info from the server.
     *
     * @param convId   The id of conversation
     * @param callback The callback is CallbackListener
     */
    public void getConversationFromServer(String convId, CallbackListener<Conversation> callback) {
        executor.execute(() -> {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            getCallbacks().put(requestId, callback);
            SignalingRequests.sendGetConversation(requestId, MilatroClient.this, convId);
        });
    }

    /**
     * Get user from db, may return null
     *
     * @param userId The userId is String
     * @return The user may be null
     */
    public User getUser(String userId) {
        // This reads the database on the calling thread and returns null when the user is not
        // stored.
        return ChatDatabase.getInstance(context).getUser(userId);
    }

    /**
     * Clear all data db.
     */
    public void clearDb() {
        executor.execute(() -> {
            ChatDatabase db = ChatDatabase.getInstance(getContext());
            final SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // All four chat tables are emptied on the executor. No callback signals when this is
            // done, but tasks queued after this call run after it.
            writableDatabase.execSQL("DELETE FROM conversations");
            writableDatabase.execSQL("DELETE FROM messages");
            writableDatabase.execSQL("DELETE FROM participants");
            writableDatabase.execSQL("DELETE FROM users");
        });
    }

    /**
     * Delete messages of a conversation
     *
     * @param convId     The convId is String
     * @param messageIds The messageIds is JSONArray
     * @param callback   The callback is StatusListener
     */
    public void deleteMessages(String convId, JSONArray messageIds, StatusListener callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, callback);
        ServicePacket packet = new ServicePacket(RequestType.DELETE_MESSAGES);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        packet.put("messageIds", messageIds);
        if (getConnectionWorker() != null)
            getConnectionWorker().send(packet);
    }

    /**
     * Get all chat request from server.
     *
     * @param callback The callback is CallbackListener
     */
    public void getChatRequests(final CallbackListener<List<ChatRequest>> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        ServicePacket message = new ServicePacket(RequestType.CHAT_REQUEST_LOAD);
        message.put("requestId", requestId);
        if (getConnectionWorker() != null) {
            getConnectionWorker().send(message);
        }
    }

    /**
     * Block a user
     *
     * @param blockedUserId The blockedUserId is String
     * @param callback      The callback is StatusListener
     */
    public void blockUser(String blockedUserId, StatusListener callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, callback);
        // Blocking a user and preventing group adds use the same request. Exactly one of the two
        // user ids is non-null.
        SignalingRequests.sendChatBlockUser(MilatroClient.this, requestId, blockedUserId, null);
    }

    /**
     * Prevent others users to add to a group
     *
     * @param preventedUserId The preventedUserId is String
     * @param callback        The callback is StatusListener
     */
    public void preventAddingToGroup(String preventedUserId, StatusListener callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, callback);
        SignalingRequests.sendChatBlockUser(MilatroClient.this, requestId, null, preventedUserId);
    }

    /**
     * update attachment local
     *
     * @param message The message is Message
     */
    public void updateAttachment(Message message) {
        ChatDatabase db = ChatDatabase.getInstance(context);
        // The message row is written first, so a listener that reads the database during the
        // change event sees the update.
        db.updateMessage(message);
        if (changeEventListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
            changeEventListener.onChangeEvent(change);
        }
    }

    /**
     * Get a conversation with other participant.
     *
     * @param participantId The id of one participant whom you're looking for a conversation with.
     * @param callback      The callback is CallbackListener
     */
    public void getConversationByUserId(String participantId, CallbackListener<Conversation> callback) {
        if (userId == null) {
            MilatroError error = new MilatroError(-1, "MilatroClient is not connected yet.");
            callback.onError(error);
            return;
        }
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        JSONArray participants = new JSONArray();
        // The server is asked for the conversation between exactly two users: the current user and
        // participantId.
        participants.put(userId);
        participants.put(participantId);
        ServicePacket packet = new ServicePacket(RequestType.CHAT_CONVERSATION_FOR_USERS);
        packet.put("requestId", requestId);
        packet.put("participants", participants);
        if (getConnectionWorker() != null) {
            getConnectionWorker().send(packet);
        }
    }

    /**
     * Get the total unread count from the server
     *
     * @param callback The callback is CallbackListener
     */
    public void getTotalUnread(CallbackListener<Integer> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        ServicePacket message = new ServicePacket(RequestType.CHAT_UNREAD_CONVERSATION_COUNT);
        message.put("requestId", requestId);
        if (getConnectionWorker() != null) {
            getConnectionWorker().send(message);
        }
    }

    /**
     * Get the chat profile which include id, settings and list of queues.
     *
     * @param id       One id of chat profile.
     * @param callback Callback get chat profile.
     */
    public void getChatProfile(String id, final CallbackListener<ChatProfile> callback) {
        String url = ServerConfig.getInstance().getChatProfileUrl() + id;
        // Each call builds a new Volley request queue, stopped once its request is done.
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(finished -> queue.stop());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // "r" equal to 0 means success. Any other value is passed to onError with the
                    // server's "msg" as the error text.
                    int r = response.getInt("r");
                    if (r == 0) {
                        ChatProfile chatProfile = new ChatProfile();
                        JSONObject profileObj = response.getJSONObject("chatProfile");
                        if (profileObj != null) {
                            // Keys read with getString or getInt are required. A missing one
                            // throws JSONException, which is caught below and reaches onError.
                            chatProfile.setId(profileObj.getString("id"));
                            chatProfile.setPortalId(profileObj.getString("portal"));
                            chatProfile.setProjectId(profileObj.getInt("project_id"));
                            chatProfile.setLanguage(profileObj.getString("language"));
                            chatProfile.setBackground(profileObj.getString("background"));
                            // Integer flags count as true only when equal to 1. For keys read with
                            // optInt and default 0, an absent key is false.
                            boolean autoCreateTicket = profileObj.getInt("auto_create_ticket") == 1;
                            chatProfile.setAutoCreateTicket(autoCreateTicket);
                            chatProfile.setPopupAnswerUrl(profileObj.getString("popup_answer_url"));
                            // A missing "agent_max_serve" gives 0.
                            chatProfile.setNumberOfAgents(profileObj.optInt("agent_max_serve"));
                            boolean enabled = profileObj.optInt("enabled", 0) == 1;
                            chatProfile.setEnabledBusinessHour(enabled);
                            chatProfile.setBusinessHourId(profileObj.getString("business_hour_id"));
                            chatProfile.setBusinessHour(profileObj.getString("hour"));
                            boolean facebookAsLivechat = profileObj.optInt("facebook_as_livechat", 0) == 1;
                            chatProfile.setFacebookAsLivechat(facebookAsLivechat);
                            boolean zaloAsLivechat = profileObj.optInt("zalo_as_livechat", 0) == 1;
                            chatProfile.setZaloAsLivechat(zaloAsLivechat);
                            chatProfile.setLogoUrl(profileObj.getString("logo_url"));
                        }
                        JSONArray queueArr = response.getJSONArray("queues");
                        // The queue list is set only when the array has entries, so with no queues
                        // the profile's list stays as ChatProfile sets it by default.
                        if (queueArr != null && queueArr.length() > 0) {
                            List<Queue> list = new ArrayList<>();
                            for (int i = 0; i < queueArr.length(); i++) {
                                JSONObject queueObj = queueArr.getJSONObject(i);
                                // This Queue named queue hides the RequestQueue of the same name
                                // inside this loop.
                                Queue queue = new Queue();
                                queue.setId(queueObj.getString("id"));
                                queue.setName(queueObj.getString("name"));
                                list.add(queue);
                            }
                            chatProfile.setQueues(list);
                        }
                        callback.onSuccess(chatProfile);
                    } else {
                        String msg = response.getString("msg");
                        MilatroError error = new MilatroError(r, msg);
                        callback.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new MilatroError(-1, "Malformed reply: " + e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            // Network and HTTP errors reach onError as error -1.
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(new MilatroError(-1, "Request failed: " + error));
            }
        });
        queue.add(request);
    }

    /**
     * Get livechat access token from chat profile id, username, user email.
     *
     * @param id       One id of chat profile.
     * @param username Username of user.
     * @param email    Email of user.
     * @param callback Callback get access token.
     */
    public void getLiveChatToken(final String id, String username, String email, final CallbackListener<String> callback) {
        // The configured URL must end in a query parameter waiting for the profile id, since
        // "&username=" follows it directly. The id is appended without encoding, while username
        // and email are encoded. A new random userId is sent on each call.
        String url = ServerConfig.getInstance().getLiveChatTokenUrl() + id + "&username=" + Uri.encode(username) + "&email=" + Uri.encode(email) + "&userId=" + UUID.randomUUID().toString();
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(finished -> queue.stop());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int r = response.getInt("r");
                    if (r == 0) {
                        String token = response.getString("access_token");
                        callback.onSuccess(token);
                    } else {
                        String msg = response.getString("msg");
                        MilatroError error = new MilatroError(r, msg);
                        callback.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new MilatroError(-1, "Malformed reply: " + e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(new MilatroError(-1, "Request failed: " + error));
            }
        });
        queue.add(request);
    }

    /**
     * Create new livechat from chat profile id
     *
     * @param id       One id of chat profile.
     * @param callback Callback
     */
    public void createLiveChat(final String id, final CallbackListener<Conversation> callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        callbacks.put(requestId, callback);
        // The same local id scheme as createConversation is used, but this conversation is not put
        // into the conversations map.
        String localDbId = deviceId + "-conversation-" + System.currentTimeMillis();
        ServicePacket packet = new ServicePacket(RequestType.CHAT_CREATE_CONVERSATION);
        packet.put("requestId", requestId);
        packet.put("localDbId", localDbId);
        packet.put("distinct", false);
        packet.put("isGroup", true);
        // For live chat the chat profile id travels in the name field. The conversation is a
        // non-distinct group with no listed participants.
        packet.put("name", id);
        packet.put("participants", new JSONArray());
        if (getConnectionWorker() != null) {
            getConnectionWorker().send(packet);
        }
    }

    /**
     * Create a livechat ticket.
     *
     * @param id       One id of chat profile.
     * @param username Username of user.
     * @param email    Email of user.
     * @param note     Note of user.
     * @param callback Callback
     */
    public void createLiveChatTicket(final String id, String username, String email, String note, final StatusListener callback) {
        // This is built like the token URL, plus an encoded note. The configured base must end in
        // a query parameter waiting for the id.
        String url = ServerConfig.getInstance().getLiveChatTicketUrl() + id + "&username=" + Uri.encode(username) + "&email=" + Uri.encode(email) + "&userId=" + UUID.randomUUID().toString() + "&note=" + Uri.encode(note);
        RequestQueue queue = Volley.newRequestQueue(context);
        queue.addRequestFinishedListener(finished -> queue.stop());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int r = response.getInt("r");
                    if (r == 0) {
                        callback.onSuccess();
                    } else {
                        String msg = response.getString("msg");
                        MilatroError error = new MilatroError(r, msg);
                        callback.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(new MilatroError(-1, "Malformed reply: " + e.getMessage()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(new MilatroError(-1, "Request failed: " + error));
            }
        });
        queue.add(request);
    }

    /**
     * Update user's information to server
     *
     * @param name      The display name
     * @param email     The email
     * @param avatarUrl The avatar url
     * @param callback  The callback is StatusListener
     */
    public void updateUser(final String name, String email, String avatarUrl, final StatusListener callback) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // The caller's listener is wrapped, so the local user row is updated only after the server
        // accepts the change.
        StatusListener listener = new StatusListener() {
            @Override
            public void onSuccess() {
                ChatDatabase db = ChatDatabase.getInstance(getContext());
                User u = db.getUser(getUserId());
                if (u == null) {
                    u = new User(getUserId());
                    // Only the display name is stored locally, and an empty name leaves the stored
                    // name as it was. Email and avatar go to the server only.
                    if (!TextUtils.isEmpty(name)) {
                        u.setName(name);
                    }
                    db.insertUser(u);
                } else {
                    if (!TextUtils.isEmpty(name)) {
                        u.setName(name);
                    }
                    db.updateUser(u);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(MilatroError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        };
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket message = new ServicePacket(RequestType.CHAT_USER_UPDATE_INFO);
        message.put("requestId", requestId);
        message.put("display_name", name);
        message.put("email", email);
        message.put("avatar_url", avatarUrl);
        if (getConnectionWorker() != null) {
            getConnectionWorker().send(message);
        }
    }

    /**
     * Revoke messages for all participants or me only.
     *
     * @param convId     The convId is String
     * @param messageIds The messageIds is JSONArray
     * @param forAll     The forAll is boolean
     * @param callback   The callback is StatusListener
     */
    public void revokeMessages(String convId, JSONArray messageIds, boolean forAll, StatusListener callback) {
        if (messageIds == null || messageIds.length() == 0) {
            MilatroError error = new MilatroError(-1, "No message id found.");
            callback.onError(error);
            return;
        }
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, callback);
        // The server expects 1 for revoking for all participants and 0 for revoking for the
        // current user only.
        if (forAll) {
            SignalingRequests.sendChatRevokeMessage(MilatroClient.this, requestId, convId, messageIds, 1);
        } else {
            SignalingRequests.sendChatRevokeMessage(MilatroClient.this, requestId, convId, messageIds, 0);
        }
    }

    /**
     * Set the list of hosts to connect to.
     *
     * @param addresses The addresses is a list of SocketAddress
     */
    public void setHost(List<SocketAddress> addresses) {
        // This replaces the host list shared by all clients, and connect() uses its first entry.
        // With an empty list, connect() falls back to its default host.
        if (!HostList.hosts.isEmpty()) {
            HostList.hosts.clear();
        }
        HostList.hosts.addAll(addresses);
    }

    /**
     * Set the base URL of the REST API.
     *
     * @param baseAPIUrl The base API url
     */
    public void setBaseAPIUrl(String baseAPIUrl) {
        // The base URL is set on the shared ServerConfig instance, so it applies to every client
        // in the process.
        ServerConfig.getInstance().baseApiUrl = baseAPIUrl;
    }

}
