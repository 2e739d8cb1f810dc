/*
 * Drives two clients through a chat and a call against a StandInServer, sending every callback
 * into one bounded queue. The test thread takes items from the queue with next, which discards
 * items of other kinds. That lets each step wait for exactly what it needs: a connected client,
 * the created conversation, the inserted message, the incoming call, and then text from CallEvents
 * while the call states settle. The server is started and stopped inside the test itself, with no
 * base class.
 */
package example;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.server.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: Alice and Bob connect to the server stand-in, Alice starts a conversation
 * and sends a message that Bob receives, then Alice calls Bob, Bob answers, and Alice hangs up.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void chatThenCall() throws Exception {
        StandInServer server = new StandInServer("example-secret");
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // Capacity 100; add throws IllegalStateException when the queue is full. Items that next
        // discards are removed, so only events left unread count towards the limit.
        BlockingQueue<Object> events = new ArrayBlockingQueue<>(100);

        MilatroClient alice = connect(context, server, "alice", events);
        // Each connect blocks until that client has been handed back by onConnectionConnected.
        MilatroClient bob = connect(context, server, "bob", events);

        // Only inserts of Message objects on Bob's side are forwarded; every other change is
        // ignored.
        bob.setChangeEventListenter(change -> {
            if (change.getChangeType() == MilatroChange.Type.INSERT && change.getObject() instanceof Message) {
                events.add(change.getObject());
            }
        });
        // Only Bob is listed; Alice takes part as the creator.
        List<User> participants = new ArrayList<>(Collections.singletonList(new User("bob")));
        alice.createConversation(participants, new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                events.add(conversation);
            }
        });
        Conversation conversation = next(events, Conversation.class);
        say("alice created conversation " + conversation.getId());
        conversation.sendMessage(alice, new Message("Hello, Bob!"), new StatusListener() {
            @Override
            public void onSuccess() {
                say("alice's message was sent");
            }
        });
        // Reaches the queue through Bob's change listener, not through Alice's send callback.
        Message received = next(events, Message.class);
        say("bob received \"" + received.getText() + "\" from " + received.getSenderId());

        MilatroCall outgoing = new MilatroCall(alice, null, "alice", "bob");
        // The listener is set before makeCall, so the first state change is not missed.
        outgoing.setListener(new CallEvents("alice", events));
        outgoing.makeCall();
        // Bob's onIncomingCall puts the call on the queue.
        MilatroCall incoming = next(events, MilatroCall.class);
        say("bob has an incoming call from " + incoming.getFrom());
        incoming.setListener(new CallEvents("bob", events));
        incoming.answer(null);
        // Each pass takes one line of call text, until both sides report status 1000; a stalled
        // call fails inside next after ten seconds.
        while (outgoing.getCallStatus() != 1000 || incoming.getCallStatus() != 1000) {
            next(events, String.class);
        }
        outgoing.hangup();
        // Alice hangs up, and the loop waits until Bob's side has reached ENDED.
        while (incoming.getState() != MilatroCall.SignalingState.ENDED) {
            next(events, String.class);
        }
        say("done");

        alice.disconnect();
        bob.disconnect();
        server.stop();
    }

    private static MilatroClient connect(Context context, StandInServer server, String userId, BlockingQueue<Object> events) throws Exception {
        MilatroClient client = new MilatroClient(context);
        // Only the host is set; no base API URL is given to this client.
        client.setHost(Collections.singletonList(new SocketAddress("127.0.0.1", server.getPort(), "127.0.0.1")));
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
                say(client.getUserId() + " connected");
                // Handing the client to the queue is what the blocking next in connect waits for.
                events.add(client);
            }

            @Override
            public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            }

            @Override
            public void onConnectionError(MilatroClient client, MilatroError error) {
                // Errors are only printed, not queued, so a refused login shows up as a timeout in
                // next.
                say("connection error " + error.code + ": " + error.message);
            }

            @Override
            public void onRequestNewToken(MilatroClient client) {
            }

            @Override
            public void onIncomingCall(MilatroCall call) {
                events.add(call);
            }

            @Override
            public void onIncomingCall2(MilatroCall2 call) {
            }

            @Override
            public void onCustomMessage(String from, JSONObject message) {
            }

            @Override
            public void onTopicMessage(String from, JSONObject message) {
            }
        });
        client.connect(server.createToken(userId, null));
        // Any client matches, but connects run one at a time, so the client taken here is this
        // one.
        next(events, MilatroClient.class);
        return client;
    }

    /** Prints what a call's listener is told, and hands it on as text. */
    private static class CallEvents implements MilatroCall.MilatroCallListener {
        private final String who;
        private final BlockingQueue<Object> events;

        CallEvents(String who, BlockingQueue<Object> events) {
            this.who = who;
            this.events = events;
        }

        private void tell(String what) {
            // Prints the line and also queues it, so the loop in chatThenCall wakes on every call
            // event.
            say(who + "'s call: " + what);
            events.add(what);
        }

        @Override
        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
            // The state and its reason become a single string on the queue.
            tell(state + " (" + reason + ")");
        }

        @Override
        public void onError(MilatroCall call, int code, String description) {
            tell("error " + code + ": " + description);
        }

        @Override
        public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
        }

        @Override
        public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
            tell("media " + state);
        }

        @Override
        public void onRemoteStream(MilatroCall call) {
            tell("remote stream");
        }

        @Override
        public void onCallInfo(MilatroCall call, JSONObject info) {
        }
    }

    /** The next event of the given kind, waiting at most ten seconds; other events are skipped. */
    private static <T> T next(BlockingQueue<Object> events, Class<T> kind) throws InterruptedException {
        // One deadline for the whole search; each poll waits only for the time that is left.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // poll returns null on timeout; null fails isInstance, and the loop then ends at the
            // deadline.
            Object event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (kind.isInstance(event)) {
                return kind.cast(event);
            }
        }
        // Reached once ten seconds pass without an item of the wanted kind.
        throw new AssertionError("no " + kind.getSimpleName() + " within ten seconds");
    }

    private static void say(String line) {
        // The prefix marks the example's lines among other test output.
        System.out.println("[example] " + line);
    }
}
