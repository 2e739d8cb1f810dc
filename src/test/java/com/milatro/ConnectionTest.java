/*
 * Drives a MilatroClient against a StandInServer from StandInTest. It covers logins with good and
 * bad tokens, redirect, server pings, dropped and closed connections, push token records, and
 * custom and topic messages. Each test creates a client with newClient or connect, then acts on
 * the client or the server. Because both sides work on other threads, it then polls with await
 * until the expected callback or server state appears. Results collects StatusListener answers in
 * call order, and recorder(client) holds the connect, disconnect, error and message events the
 * tests compare.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.server.Connection;
import com.milatro.server.StandInServer;
import com.milatro.testing.StandInTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** The connection to the server, and what travels on it outside chat and calls. */
public class ConnectionTest extends StandInTest {

    /** Records each StatusListener answer: 0 for onSuccess, else the error code. */
    static class Results extends StatusListener {
        /**
         * Answers may arrive on another thread while the test thread reads, so the list is
         * copy-on-write.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess() {
            codes.add(0);
        }

        @Override
        public void onError(MilatroError error) {
            codes.add(error.code);
        }
    }

    @Test
    public void goodTokenLogsInAndSendsEarlierRequestsAfterLogin() throws Exception {
        // changeAttribute is called before connect: the request waits until login succeeds, then
        // its single answer is 0 and the server's connection holds mood busy.
        MilatroClient client = newClient();
        Results results = new Results();
        client.changeAttribute("mood", "busy", results);
        client.connect(server.createToken("alice", new JSONObject().put("displayName", "Alice")));

        await("the attribute set", () -> results.codes.size() == 1);
        // A first login reports connected with false; a reconnect after a drop is reported with
        // true.
        assertEquals(Collections.singletonList(false), recorder(client).connected);
        assertEquals("alice", client.getUserId());
        assertEquals(server.projectId, client.getProjectId());
        assertEquals("Alice", client.getUser("alice").name);
        assertEquals(Collections.singletonList(0), results.codes);
        assertEquals("busy", server.connections("alice").get(0).attributes.get("mood"));
    }

    @Test
    public void eachBadTokenIsReportedAndALaterConnectTriesAgain() throws Exception {
        MilatroClient client = newClient();
        Recorder recorder = recorder(client);
        // This is one hour ahead in epoch seconds; the last token uses future - 7200, which is an
        // hour in the past and so already expired.
        long future = System.currentTimeMillis() / 1000 + 3600;
        JSONObject hs256 = new JSONObject().put("alg", "HS256");
        JSONObject claims = new JSONObject().put("userId", "alice").put("exp", future);
        // Seven bad tokens: empty, no dots, three unreadable parts, HS512 instead of HS256, the
        // wrong secret, no userId claim, and expired. Each is matched position by position to a
        // code in expected.
        List<String> tokens = Arrays.asList("", "no-dots", "a.b.c",
                StandInServer.sign(new JSONObject().put("alg", "HS512"), claims, SECRET),
                StandInServer.sign(hs256, claims, "another secret"),
                StandInServer.sign(hs256, new JSONObject().put("exp", future), SECRET),
                server.createToken("alice", new JSONObject().put("exp", future - 7200)));
        List<Integer> expected = Arrays.asList(1, 3, 2, 4, 10, 7, 6);
        List<Integer> codes = new ArrayList<>();
        // Each connect waits for one more error than already collected, so codes stay in the same
        // order as tokens.
        for (String token : tokens) {
            client.connect(token);
            await("error " + codes.size(), () -> recorder.errors.size() > codes.size());
            codes.add(recorder.errors.get(codes.size()).code);
        }
        assertEquals(expected, codes);
        // Across all seven failures, the client asks for a new token exactly once.
        assertEquals(Collections.singletonList(client), recorder.newTokenRequests);

        // The failures leave the client usable: a valid token still logs in, as a first login.
        client.connect(server.createToken("alice", null));
        await("connected", () -> !recorder.connected.isEmpty());
        assertEquals(Collections.singletonList(false), recorder.connected);
    }

    @Test
    public void redirectMovesTheClientToTheNamedServer() throws Exception {
        // A second server signed with the same secret accepts tokens made by the first; finally
        // stops it even if an assertion fails.
        StandInServer other = new StandInServer(SECRET);
        other.start();
        try {
            // The first server answers with the other's URL, so the client ends up connected only
            // to the other server.
            server.setRedirect("https://127.0.0.1:" + other.getPort());
            MilatroClient client = connect("alice");
            assertEquals(1, other.connections("alice").size());
            assertTrue(server.connections("alice").isEmpty());
            assertEquals(Collections.singletonList(false), recorder(client).connected);
        } finally {
            other.stop();
        }
    }

    @Test
    public void serverPingIsAnswered() {
        connect("alice");
        Connection connection = server.connections("alice").get(0);
        server.ping("alice");
        // connection.pings counts the ping answers the server received from this client.
        await("the answer", () -> connection.pings == 1);
    }

    @Test
    public void lostConnectionComesBackWithTheSameSession() {
        MilatroClient client = connect("alice");
        Recorder recorder = recorder(client);
        String sessionId = client.getToken();
        // The server drops the link without the client asking. The client reconnects by itself,
        // reporting disconnected true and then connected true, and resumes the same session id, so
        // the server still has one session.
        server.drop("alice");

        await("reconnected", () -> recorder.connected.size() == 2);
        assertEquals(Collections.singletonList(true), recorder.disconnected);
        assertEquals(Arrays.asList(false, true), recorder.connected);
        assertEquals(sessionId, client.getToken());
        assertEquals(sessionId, server.connections("alice").get(0).sessionId);
        assertEquals(1, server.sessions.size());
    }

    @Test
    public void reconnectKeepsTryingWhileTheServerIsDown() {
        MilatroClient client = connect("alice");
        server.stop();
        // With the server stopped, each failed attempt raises getRetryCount; reaching 2 shows the
        // client goes on trying after the first failure.
        await("two attempts", () -> client.getRetryCount() >= 2);
        assertEquals(Collections.singletonList(true), recorder(client).disconnected);
    }

    @Test
    public void disconnectEndsTheConnectionAndConnectStartsAnew() {
        MilatroClient client = connect("alice");
        Recorder recorder = recorder(client);
        String sessionId = client.getToken();
        // A disconnect asked for by the client reports no disconnected event and ends the session.
        // The next connect is a first login again, with connected false and a new session id.
        client.disconnect();
        await("closed at the server", () -> server.connections("alice").isEmpty());

        client.connect(server.createToken("alice", null));
        await("connected again", () -> recorder.connected.size() == 2);
        assertEquals(Arrays.asList(false, false), recorder.connected);
        assertTrue(recorder.disconnected.isEmpty());
        assertNotEquals(sessionId, client.getToken());
    }

    @Test
    public void pushTokensAnsweredAndUnsentRecordsResentAfterNextConnect() {
        MilatroClient client = connect("alice");
        Results results = new Results();
        // the package is not configured for push yet, so both fail and stay recorded
        client.registerPushToken("new-token", results);
        client.unregisterPushToken("old-token", results);
        await("both answered", () -> results.codes.size() == 2);
        assertEquals(Arrays.asList(1, 1), results.codes);

        // Push is now configured for the package and old-token is on record; after a reconnect,
        // the kept unregister and register replay so that only new-token remains.
        server.pushPackages.add(client.getContext().getPackageName());
        server.pushTokens.put("alice", newSet("old-token"));
        client.disconnect();
        client.connect(server.createToken("alice", null));
        await("records resent", () -> server.pushTokens.get("alice").equals(newSet("new-token")));

        // Now that push is configured, both calls answer 0; the answers are appended after the two
        // earlier 1s, and the server keeps only other-token.
        client.registerPushToken("other-token", results);
        client.unregisterPushToken("new-token", results);
        await("both answered", () -> results.codes.size() == 4);
        assertEquals(Arrays.asList(1, 1, 0, 0), results.codes);
        assertEquals(newSet("other-token"), server.pushTokens.get("alice"));
    }

    @Test
    public void pushTokenCallsBeforeConnectReportNotConnected() {
        MilatroClient client = newClient();
        Results results = new Results();
        server.pushPackages.add(client.getContext().getPackageName());
        client.unregisterPushToken("old-token", results);
        client.registerPushToken("new-token", results);
        // Both calls answer -1 before returning, since this is checked with no await.
        assertEquals(Arrays.asList(-1, -1), results.codes);

        // the registration is still kept, and made once the client is connected, with no answer
        // to the call that was refused (a later request's answer comes after any such answer)
        client.connect(server.createToken("alice", null));
        await("registered", () -> newSet("new-token").equals(server.pushTokens.get("alice")));
        Results later = new Results();
        // This answer serves as a marker: anything sent for the refused calls would already be in
        // results, so results staying at two -1 values shows nothing came.
        client.changeAttribute("mood", "busy", later);
        await("a later answer", () -> !later.codes.isEmpty());
        assertEquals(Arrays.asList(-1, -1), results.codes);
    }

    @Test
    public void customMessageReachesTheOtherUser() throws Exception {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Results results = new Results();
        // carol has no connection, so the second send answers 1; the first reaches bob with alice
        // as its sender.
        alice.sendCustomMessage("bob", new JSONObject().put("text", "hi"), results);
        alice.sendCustomMessage("carol", new JSONObject().put("text", "hi"), results);

        await("both answered", () -> results.codes.size() == 2);
        assertEquals(Arrays.asList(0, 1), results.codes);
        assertEquals(Collections.singletonList("alice"), recorder(bob).customFrom);
        assertEquals("hi", recorder(bob).customMessages.get(0).getString("text"));
    }

    @Test
    public void topicMessageReachesTheListener() throws Exception {
        MilatroClient client = connect("alice");
        // The server publishes on topic news to alice with a payload naming bob. The listener sees
        // bob as sender, and the object it receives carries the topic name.
        server.publishTopic("alice", "news", new JSONObject().put("userId", "bob").put("text", "out"));

        await("the topic message", () -> !recorder(client).topicMessages.isEmpty());
        assertEquals(Collections.singletonList("bob"), recorder(client).topicFrom);
        assertEquals("news", recorder(client).topicMessages.get(0).getString("topic"));
    }

    /**
     * A one-element concurrent set, compared with the server's stored token sets by equals, that
     * is, by content.
     */
    private static Set<String> newSet(String token) {
        Set<String> set = ConcurrentHashMap.newKeySet();
        set.add(token);
        return set;
    }
}
