package com.milatro.testing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.storage.ChatDatabase;
import app.signaling.HostList;
import app.signaling.LocalStore;
import app.signaling.PendingRequests;
import app.signaling.RequestRegistry;
import app.signaling.ServerConfig;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.server.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the SDK against the server stand-in: a fresh server for each test,
 * clients pointed at it, and the SDK's process-wide state reset afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * Passed to every StandInServer made by startServer; subclasses can read it because it is
     * protected.
     */
    protected static final String SECRET = "stand-in-secret";

    /**
     * Set anew by startServer before each test; newClient takes its port and base API URL from it.
     */
    protected StandInServer server;
    /**
     * Every client made by newClient, in creation order. A copy-on-write list can be iterated in
     * stopServer even while another thread adds to it.
     */
    private final List<MilatroClient> clients = new CopyOnWriteArrayList<>();
    /**
     * Maps each client to the Recorder set as its listener; recorder(client) returns null for a
     * client that newClient did not make.
     */
    private final Map<MilatroClient, Recorder> recorders = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(SECRET);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        for (MilatroClient client : clients) {
            client.disconnect();
            // once the disconnect has run, pending reconnects are dropped with the executor
            client.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
            // shutdownNow interrupts running tasks and returns the queued ones, which are
            // discarded here.
            client.getExecutor().shutdownNow();
        }
        server.stop();
        // HostList is not in the reflective reset below, so its public statics are cleared by hand
        // before the next test builds clients.
        HostList.hosts.clear();
        HostList.serverAddress = null;
        // A fresh ServerConfig supplies the starting baseApiUrl, which is copied into the shared
        // instance; the singleton itself is kept.
        ServerConfig.getInstance().baseApiUrl = new ServerConfig().baseApiUrl;
        for (Class<?> type : new Class<?>[] {RequestRegistry.class, PendingRequests.class, MilatroClient.class,
                ChatDatabase.class, LocalStore.class}) {
            // For each listed class, static maps are emptied and a non-final static field of the
            // class's own type is closed and nulled.
            resetStatics(type);
        }
    }

    /** Clears the static maps of a class and drops its singleton (a static field of its own type). */
    private static void resetStatics(Class<?> type) throws Exception {
        // getDeclaredFields sees only fields declared by the class itself, so inherited statics
        // are untouched.
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Needed for private statics; get(null) is valid because the field is static.
            field.setAccessible(true);
            Object value = field.get(null);
            // Maps are cleared in place rather than replaced, so final maps are reset too, and any
            // reference held elsewhere sees the empty map.
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (field.getType() == type && !Modifier.isFinal(field.getModifiers())) {
                // A field counts as a singleton only if its declared type is exactly the class and
                // it is not final. If the instance is AutoCloseable, it is closed before the
                // reference is dropped.
                if (value instanceof AutoCloseable) {
                    ((AutoCloseable) value).close();
                }
                // Static lists, statics of other types and final singletons keep their values.
                field.set(null, null);
            }
        }
    }

    /** A client pointed at the stand-in, with a Recorder as its connection listener, not connected. */
    protected MilatroClient newClient() {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        // The listener is set before any connect, so no callback can be missed.
        client.setConnectionListener(recorder);
        client.setHost(Collections.singletonList(new SocketAddress("127.0.0.1", server.getPort(), "localhost")));
        client.setBaseAPIUrl(server.getBaseApiUrl());
        clients.add(client);
        recorders.put(client, recorder);
        return client;
    }

    protected MilatroClient connect(String userId) {
        // No extra claims: the token carries only the user id.
        return connect(userId, null);
    }

    /** A new client, connected as userId with a token carrying extraClaims; returns once onConnectionConnected arrived. */
    protected MilatroClient connect(String userId, JSONObject extraClaims) {
        MilatroClient client = newClient();
        Recorder recorder = recorder(client);
        client.connect(server.createToken(userId, extraClaims));
        // Stops waiting on either outcome, so a refused login fails at once with the message below
        // instead of after the 10 s timeout.
        await(userId + " connected", () -> !recorder.connected.isEmpty() || !recorder.errors.isEmpty());
        assertTrue("login of " + userId + " failed", recorder.errors.isEmpty());
        return client;
    }

    protected Recorder recorder(MilatroClient client) {
        return recorders.get(client);
    }

    /** Idles the main looper (Volley delivers there) and polls the condition; fails after 10 s. */
    protected void await(String what, BooleanSupplier condition) {
        // The deadline is checked only between polls, so a slow condition can run a little past 10
        // 000 ms before the failure.
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is tested first, so one that is already true returns without idling the
        // looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // Runs every task queued on the main looper so far, so callbacks posted there are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 10 ms pause gives background threads time to work; with the 10 s limit that
                // is at most about 1000 polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no thread of a Volley request queue is left: each queue stops after its request. */
    protected void awaitVolleyStopped() {
        // Matches threads by class-name prefix only, so threads of other classes are never waited
        // for.
        await("Volley's threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")));
    }

    /** Records every MilatroConnectionListener callback in thread-safe public lists. */
    public static class Recorder implements MilatroConnectionListener {
        /**
         * Each entry is the isReconnecting flag of one callback, in arrival order.
         */
        public final List<Boolean> connected = new CopyOnWriteArrayList<>();
        public final List<Boolean> disconnected = new CopyOnWriteArrayList<>();
        public final List<MilatroError> errors = new CopyOnWriteArrayList<>();
        public final List<MilatroClient> newTokenRequests = new CopyOnWriteArrayList<>();
        public final List<MilatroCall> incomingCalls = new CopyOnWriteArrayList<>();
        public final List<MilatroCall2> incomingCalls2 = new CopyOnWriteArrayList<>();
        public final List<JSONObject> customMessages = new CopyOnWriteArrayList<>();
        public final List<JSONObject> topicMessages = new CopyOnWriteArrayList<>();
        /**
         * customFrom and customMessages are appended one after the other, so the same index
         * belongs to the same callback once both adds have run; topicFrom and topicMessages work
         * the same way.
         */
        public final List<String> customFrom = new CopyOnWriteArrayList<>();
        public final List<String> topicFrom = new CopyOnWriteArrayList<>();

        @Override
        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            connected.add(isReconnecting);
        }

        @Override
        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            disconnected.add(isReconnecting);
        }

        @Override
        public void onConnectionError(MilatroClient client, MilatroError error) {
            errors.add(error);
        }

        @Override
        public void onRequestNewToken(MilatroClient client) {
            newTokenRequests.add(client);
        }

        @Override
        public void onIncomingCall(MilatroCall call) {
            incomingCalls.add(call);
        }

        @Override
        public void onIncomingCall2(MilatroCall2 call) {
            incomingCalls2.add(call);
        }

        @Override
        public void onCustomMessage(String from, JSONObject message) {
            customFrom.add(from);
            customMessages.add(message);
        }

        @Override
        public void onTopicMessage(String from, JSONObject message) {
            topicFrom.add(from);
            topicMessages.add(message);
        }
    }
}
