// Stand-in for the Milatro server (tests only): runs in-process on loopback.
package com.milatro.server;

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Milatro server as the SDK sees it: a TLS socket speaking the SDK's framing, and an HTTP
 * side for the REST calls. It logs users in with HS256 access tokens signed with the secret it
 * was made with, keeps their sessions and connections, and answers the connection-level requests
 * (push tokens, custom messages, attributes) from that state. The modules created in the
 * constructor register the handlers of everything else.
 */
public class StandInServer {
    public static final String KEYSTORE = "stubs/server/localhost.p12";
    public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** The project whose key signs the tokens this server accepts. */
    public final int projectId = 1;
    /** Users known to the server: userId -> {"userId","display_name","avatar_url","email"}. */
    public final ConcurrentHashMap<String, JSONObject> users = new ConcurrentHashMap<>();
    /** userId + "/" + sessionId -> the session's latest connection. */
    public final ConcurrentHashMap<String, Connection> sessions = new ConcurrentHashMap<>();
    /** Package names the project has configured for push notifications. */
    public final Set<String> pushPackages = ConcurrentHashMap.newKeySet();
    /** userId -> the device tokens registered for push notifications. */
    public final ConcurrentHashMap<String, Set<String>> pushTokens = new ConcurrentHashMap<>();
    /** Sent to every client at login. */
    public final JSONArray iceServers = new JSONArray();
    /** The chat module, whose conversations the live chat module shares, and the live chat module (test controls). */
    public final ChatService chat;
    public final LiveChatService liveChat;
    /** The call module (test controls: the call trace logs received, the SIP trunk's phones). */
    public final CallService calls;
    /** The room module, whose peer connection factory also plays the phones. */
    final RoomService rooms;

    /** A module registers the handler of one request code (packets from a logged-in connection only). */
    public interface PacketHandler {
        void handle(Connection from, ServicePacket packet) throws Exception;
    }

    private final String jwtSecret;
    private final Map<Short, PacketHandler> handlers = new ConcurrentHashMap<>();
    private final List<Connection> all = new CopyOnWriteArrayList<>();
    private final AtomicInteger connectionIds = new AtomicInteger();
    private final HttpServer httpServer;
    private final ExecutorService httpExecutor = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;
    private volatile String redirect;

    public StandInServer(String jwtSecret) {
        this.jwtSecret = jwtSecret;
        try {
            httpServer = HttpServer.create();
            iceServers.put(new JSONObject().put("urls", "stun:127.0.0.1:3478").put("username", "").put("credential", ""));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        on(RequestType.PUSH_DEVICE_TOKEN_REGISTER, this::registerPushToken);
        on(RequestType.PUSH_DEVICE_TOKEN_UNREGISTER, this::unregisterPushToken);
        on(RequestType.CUSTOM_MESSAGE, this::customMessage);
        on(RequestType.CHANGE_ATTRIBUTE, this::changeAttribute);
        chat = new ChatService(this);
        liveChat = new LiveChatService(this);
        calls = new CallService(this);
        rooms = new RoomService(this);
    }

    /** TLS on 127.0.0.1 and HTTP on 127.0.0.1, each on a free port. */
    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        httpServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        httpServer.setExecutor(httpExecutor);
        httpServer.start();
    }

    /** Closes both sides and every connection; a second call does nothing. */
    public synchronized void stop() {
        if (serverSocket.isClosed()) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Connection connection : all) {
            connection.close();
        }
        httpServer.stop(0);
        httpExecutor.shutdownNow();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getBaseApiUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
    }

    public void on(RequestType type, PacketHandler handler) {
        handlers.put(type.code, handler);
    }

    public void http(String path, HttpHandler handler) {
        httpServer.createContext(path, handler);
    }

    /** The logged-in connections of a user (all devices), never null. */
    public List<Connection> connections(String userId) {
        List<Connection> result = new ArrayList<>();
        for (Connection connection : all) {
            if (userId.equals(connection.userId) && connection.isOpen()) {
                result.add(connection);
            }
        }
        return result;
    }

    public void sendToUser(String userId, ServicePacket packet, Connection except) {
        for (Connection connection : connections(userId)) {
            if (connection != except) {
                connection.send(packet);
            }
        }
    }

    /** A packet of the same code, carrying the request's requestId (if any) and "r" = r. */
    public static ServicePacket reply(ServicePacket request, int r) {
        ServicePacket reply = new ServicePacket(request.service);
        if (request.json != null && request.json.has("requestId")) {
            reply.put("requestId", request.json.opt("requestId"));
        }
        reply.put("r", r);
        return reply;
    }

    // ---- access tokens

    /** Signs a token (HS256, this server's secret) for userId; expires in one hour. extraClaims may override any claim. */
    public String createToken(String userId, JSONObject extraClaims) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject().put("userId", userId).put("iat", now).put("exp", now + 3600);
            if (extraClaims != null) {
                for (Iterator<String> keys = extraClaims.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    payload.put(key, extraClaims.get(key));
                }
            }
            return sign(new JSONObject().put("alg", "HS256").put("typ", "JWT"), payload, jwtSecret);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JWT of the given header and payload, signed HMAC-SHA256 with secret whatever the header names. */
    public static String sign(JSONObject header, JSONObject payload, String secret) {
        String content = base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return content + "." + base64(hmac(secret, content));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hmac(String secret, String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject decode(String part) throws JSONException {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8));
    }

    /**
     * The answer to a login with this token, in ConnectHandler's codes: 0 accepted, 1 missing,
     * 3 not three parts, 2 a part that is not base64url JSON, 4 not HS256, 10 a signature not made
     * with this server's secret, 7 no userId or exp claim, 6 expired.
     */
    int checkToken(String token) {
        if (token == null || token.isEmpty()) {
            return 1;
        }
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return 3;
        }
        JSONObject header;
        JSONObject payload;
        byte[] signature;
        try {
            header = decode(parts[0]);
            payload = decode(parts[1]);
            signature = Base64.getUrlDecoder().decode(parts[2]);
        } catch (IllegalArgumentException | JSONException e) {
            return 2;
        }
        if (!"HS256".equals(header.optString("alg"))) {
            return 4;
        }
        if (!MessageDigest.isEqual(signature, hmac(jwtSecret, parts[0] + "." + parts[1]))) {
            return 10;
        }
        if (payload.optString("userId").isEmpty() || !payload.has("exp")) {
            return 7;
        }
        if (payload.optLong("exp") * 1000 <= System.currentTimeMillis()) {
            return 6;
        }
        return 0;
    }

    // ---- connections

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Connection connection = new Connection(connectionIds.incrementAndGet(), socket);
                all.add(connection);
                Thread thread = new Thread(() -> serve(connection), "stand-in-connection-" + connection.id);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Connection connection) {
        ServicePacket packet;
        while ((packet = connection.read()) != null) {
            try {
                if (packet.service == RequestType.PING.code) {
                    // A client's ping, or its answer to ours: a sign of life, not answered (the
                    // SDK answers every PING with one of its own).
                    connection.pings++;
                } else if (packet.service == RequestType.AUTHEN.code) {
                    authenticate(connection, packet);
                } else if (connection.userId != null) {
                    PacketHandler handler = handlers.get(packet.service);
                    if (handler != null) {
                        handler.handle(connection, packet);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connection.close();
        all.remove(connection);
    }

    /**
     * Answers AUTHEN: a redirect if one is set, else the token's check. A login with the
     * sessionId of an earlier connection of the same user continues that session, and the
     * earlier connection, if still open, is closed. A rejected or redirected connection is closed
     * after the answer.
     */
    private void authenticate(Connection connection, ServicePacket packet) throws JSONException {
        String redirectTo = redirect;
        if (redirectTo != null) {
            redirect = null;
            ServicePacket answer = reply(packet, 15);
            answer.put("change_to_server", redirectTo);
            connection.send(answer);
            connection.close();
            return;
        }
        String token = packet.json.optString("accesstoken");
        int r = checkToken(token);
        if (r != 0) {
            connection.send(reply(packet, r));
            connection.close();
            return;
        }
        JSONObject claims = decode(token.split("\\.")[1]);
        String userId = claims.getString("userId");
        connection.claims = claims;
        connection.deviceId = packet.json.optString("deviceId");
        connection.sessionId = packet.json.optString("sessionId");
        connection.userId = userId;
        JSONObject user = users.computeIfAbsent(userId, id -> {
            try {
                return new JSONObject().put("userId", id).put("display_name", claims.optString("displayName"))
                        .put("avatar_url", claims.optString("avatarUrl")).put("email", claims.optString("email"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        Connection previous = sessions.put(userId + "/" + connection.sessionId, connection);
        if (previous != null && previous != connection) {
            previous.close();
        }
        ServicePacket answer = reply(packet, 0);
        answer.put("userId", userId);
        answer.put("displayName", user.optString("display_name"));
        answer.put("projectId", projectId);
        answer.put("connectionId", connection.id);
        answer.put("chatAgent", claims.optBoolean("chatAgent"));
        answer.put("ice_servers", iceServers);
        connection.send(answer);
    }

    // ---- connection-level requests

    /** r 1: the package is not configured for push; r 2: the token is already registered. */
    private void registerPushToken(Connection from, ServicePacket packet) {
        int r;
        if (!pushPackages.contains(packet.getString("packageName"))) {
            r = 1;
        } else {
            r = pushTokens.computeIfAbsent(from.userId, id -> ConcurrentHashMap.newKeySet()).add(packet.getString("deviceToken")) ? 0 : 2;
        }
        from.send(reply(packet, r));
    }

    /** For the user and project named in the request; r 1: package not configured, r 2: no such token. */
    private void unregisterPushToken(Connection from, ServicePacket packet) {
        String userId = packet.getString("userId");
        int r;
        if (!pushPackages.contains(packet.getString("packageName"))) {
            r = 1;
        } else {
            Set<String> tokens = pushTokens.get(userId);
            r = tokens != null && tokens.remove(packet.getString("deviceToken")) ? 0 : 2;
        }
        ServicePacket answer = reply(packet, r);
        answer.put("projectId", packet.getInt("projectId"));
        answer.put("userId", userId);
        from.send(answer);
    }

    /** Delivered to every connection of toUser; r 1 when the user has none. */
    private void customMessage(Connection from, ServicePacket packet) {
        String toUser = packet.getString("toUser");
        ServicePacket push = new ServicePacket(RequestType.CUSTOM_MESSAGE_FROM_SERVER);
        push.put("fromUser", from.userId);
        push.put("message", packet.getObject("message"));
        List<Connection> targets = connections(toUser);
        targets.remove(from);
        for (Connection target : targets) {
            target.send(push);
        }
        from.send(reply(packet, targets.isEmpty() ? 1 : 0));
    }

    /** Kept per connection; a null value removes the attribute. */
    private void changeAttribute(Connection from, ServicePacket packet) {
        String attribute = packet.getString("attribute");
        if (packet.json.isNull("value")) {
            from.attributes.remove(attribute);
        } else {
            from.attributes.put(attribute, packet.getString("value"));
        }
        from.send(reply(packet, 0));
    }

    // ---- test controls

    /** The next AUTHEN is answered r 15 with change_to_server = url. */
    public void setRedirect(String url) {
        redirect = url;
    }

    /** Closes every socket of that user without a word (connection lost). */
    public void drop(String userId) {
        for (Connection connection : connections(userId)) {
            connection.close();
        }
    }

    /** Sends a PING to every connection of the user; the SDK answers each with a PING. */
    public void ping(String userId) {
        sendToUser(userId, new ServicePacket(RequestType.PING), null);
    }

    /** Pushes a message published on a topic to every connection of the user. */
    public void publishTopic(String userId, String topic, JSONObject message) {
        ServicePacket push = new ServicePacket(RequestType.SUBSCRIBE_FROM_SERVER);
        push.put("topic", topic);
        push.put("message", message);
        sendToUser(userId, push, null);
    }
}
