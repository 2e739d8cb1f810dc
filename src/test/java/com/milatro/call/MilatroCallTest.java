/*
 * Runs whole call scenarios between clients made by connect() against the inherited server: app to
 * app, app to phone and back, reject and hangup, two devices of one user, in-call requests, stats
 * upload, and request errors. Each side of a call gets an Events recorder, and the tests compare
 * its list of strings. await polls a condition until it holds, so all timing goes through it.
 * call() builds and starts an outgoing call. incoming() picks a call by index from the client's
 * recorder, because a client keeps every incoming call it got during a test.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.signaling.LocalStore;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.testing.StandInTest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MilatroCallTest extends StandInTest {

    /** What a call's listener was told, as "state:RINGING", "sip:180 Ringing", "media:CONNECTED", "error:6" ... */
    static class Events implements MilatroCall.MilatroCallListener {
        /**
         * Callbacks append here while await conditions, contains and subList read the list, so a
         * copy-on-write list is used to allow reads during appends.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
            list.add("state:" + state);
            // A state change with an empty SIP reason records only the state entry. Phone calls
            // carry both a code and a reason, so they record pairs such as "state:RINGING" then
            // "sip:180 Ringing".
            if (!sipReason.isEmpty()) {
                list.add("sip:" + sipCode + " " + sipReason);
            }
        }

        public void onError(MilatroCall call, int code, String description) {
            list.add("error:" + code);
        }

        public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
            list.add("other:" + state);
        }

        public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
            list.add("media:" + state);
        }

        public void onRemoteStream(MilatroCall call) {
            list.add("stream");
        }

        public void onCallInfo(MilatroCall call, JSONObject info) {
            list.add("info:" + info);
        }
    }

    /**
     * Records each reply as "ok" or "error:<code>". One instance can be shared by several
     * requests, and its list then shows the order in which the replies came.
     */
    static class Result extends StatusListener {
        final List<String> list = new CopyOnWriteArrayList<>();

        public void onSuccess() {
            list.add("ok");
        }

        public void onError(MilatroError error) {
            list.add("error:" + error.code);
        }
    }

    /**
     * The listener is set before makeCall so that the first CALLING state reaches events.
     */
    private MilatroCall call(MilatroClient from, String to, Events events) {
        MilatroCall call = new MilatroCall(from, null, from.getUserId(), to);
        call.setListener(events);
        call.makeCall();
        return call;
    }

    /** The n-th incoming call of the client (from 0), with events as its listener. */
    private MilatroCall incoming(MilatroClient client, int n, Events events) {
        // n counts every incoming call the client has had in this test, so the third call of a
        // test is index 2 even after the earlier ones ended.
        await("incoming call " + n, () -> recorder(client).incomingCalls.size() > n);
        MilatroCall call = recorder(client).incomingCalls.get(n);
        // The listener is attached only once the call has arrived. Events fired before this point
        // are not in events.
        call.setListener(events);
        return call;
    }

    /**
     * The answer's reply is not checked here. The method returns only once both sides report media
     * CONNECTED, so later steps act on a connected call.
     */
    private void answerAndConnect(MilatroCall out, Events outEvents, MilatroCall in, Events inEvents) {
        in.answer(new Result());
        await("media connected", () -> outEvents.list.contains("media:CONNECTED") && inEvents.list.contains("media:CONNECTED"));
    }

    @Test
    public void callRingsIsAnsweredAndConnectsBothSides() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Events ae = new Events();
        Events be = new Events();
        MilatroCall out = call(alice, "bob", ae);
        MilatroCall in = incoming(bob, 0, be);
        assertEquals("alice", in.getFrom());
        // The offer and the caller's candidates wait on the callee's side until it answers.
        await("offer and candidates queued", () -> bob.getSignalingMessages().containsKey(in.getCallId() + in.getRemoteDeviceId())
                && bob.getPendingQueues().containsKey(in.getCallId() + in.getRemoteDeviceId()));
        // Call id plus remote device id is the key under which bob keeps the caller's offer and
        // queued candidates until it answers.
        String key = in.getCallId() + in.getRemoteDeviceId();
        in.ringing(new Result());
        await("ringing", () -> ae.list.contains("state:RINGING"));
        assertEquals(out.getCallId(), in.getCallId());
        answerAndConnect(out, ae, in, be);
        // Only the first three entries are compared, because stream and media entries follow them
        // in an order that can vary.
        assertEquals(Arrays.asList("state:CALLING", "state:RINGING", "state:ANSWERED"), ae.list.subList(0, 3));
        assertTrue(ae.list.contains("stream") && be.list.contains("stream"));
        // Both sides report status 1000 once connected.
        assertEquals(1000, out.getCallStatus());
        assertEquals(1000, in.getCallStatus());
        // After answering, the stored offer is gone and the candidate queue has been drained, but
        // the queue entry itself stays in the map.
        assertFalse(bob.getSignalingMessages().containsKey(key));
        assertTrue(bob.getPendingQueues().get(key).isEmpty());
    }

    @Test
    public void callToAPhoneNumberRingsIsAnsweredAndEndsWhenThePhoneHangsUp() {
        // Registers the number with the server so that it can be called. Compare
        // errorsOfCallRequests, where an unknown callee gives error 6.
        server.calls.phoneNumbers.add("+84901234567");
        MilatroClient alice = connect("alice");
        Events ae = new Events();
        MilatroCall out = call(alice, "+84901234567", ae);
        await("ringing", () -> ae.list.contains("sip:180 Ringing"));
        assertTrue(out.isAppToPhoneCall() && !out.isP2P());
        // Makes the phone side answer with 200, which the caller sees as ANSWERED followed by
        // "sip:200 OK".
        server.calls.phoneState(out.getCallId(), 200);
        await("answered and connected", () -> ae.list.contains("sip:200 OK") && ae.list.contains("media:CONNECTED"));
        server.calls.phoneHangup(out.getCallId());
        await("ended", () -> ae.list.contains("sip:-1 Bye") && alice.getCallsByStringId().isEmpty());
        // The filter drops media and stream entries. The trace is 183 Session Progress, then 180
        // Ringing, each reported with RINGING. 200 OK comes with ANSWERED. The phone's hangup
        // arrives as ENDED with code -1 and reason Bye.
        assertEquals(Arrays.asList("state:CALLING", "state:RINGING", "sip:183 Session Progress", "state:RINGING", "sip:180 Ringing",
                "state:ANSWERED", "sip:200 OK", "state:ENDED", "sip:-1 Bye"),
                ae.list.stream().filter(e -> e.startsWith("state:") || e.startsWith("sip:")).collect(Collectors.toList()));
    }

    @Test
    public void callFromAPhoneNumberIsAnsweredAndTheAppHangsUp() {
        MilatroClient bob = connect("bob");
        Events be = new Events();
        // The id the server returns must be the one the incoming call carries.
        String callId = server.calls.callFromPhone("+84901234567", "bob");
        MilatroCall in = incoming(bob, 0, be);
        assertTrue(in.isPhoneToAppCall());
        assertEquals(callId, in.getCallId());
        assertEquals("+84901234567", in.getFrom());
        Result result = new Result();
        in.ringing(result);
        in.answer(result);
        // One Result serves both ringing and answer, so two replies are awaited before comparing
        // them.
        await("media connected", () -> be.list.contains("media:CONNECTED") && result.list.size() == 2);
        assertEquals(Arrays.asList("ok", "ok"), result.list);
        in.hangup();
        // The app's hangup must remove the call on the server.
        await("the phone's side ended", () -> !server.calls.hasCall(callId));
    }

    @Test
    public void rejectIsBusyAndHangupEndsTheOtherSide() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Events ae = new Events();
        Events be = new Events();
        // rejected by the callee: busy for the caller, forgotten on both sides
        MilatroCall out = call(alice, "bob", ae);
        incoming(bob, 0, be).reject(new Result());
        await("busy", () -> ae.list.contains("state:BUSY"));
        await("call dropped", () -> alice.getCallsByStringId().isEmpty() && bob.getCallsByStringId().isEmpty());
        // the caller hangs up while it rings
        out = call(alice, "bob", ae);
        incoming(bob, 1, be);
        out.hangup();
        await("ended for callee", () -> be.list.contains("state:ENDED"));
        // the callee hangs up an answered call
        ae.list.clear();
        out = call(alice, "bob", ae);
        MilatroCall in = incoming(bob, 2, be);
        answerAndConnect(out, ae, in, be);
        in.hangup();
        await("ended for caller", () -> ae.list.contains("state:ENDED") && alice.getCallsByStringId().isEmpty());
        // When the callee ends an answered call, the caller's status is 487.
        assertEquals(487, out.getCallStatus());
    }

    @Test
    public void callAnsweredOnAnotherDevice() {
        MilatroClient alice = connect("alice");
        MilatroClient bob1 = connect("bob");
        // Two clients log in as bob, and both receive the call.
        MilatroClient bob2 = connect("bob");
        Events ae = new Events();
        Events be1 = new Events();
        Events be2 = new Events();
        MilatroCall out = call(alice, "bob", ae);
        MilatroCall in1 = incoming(bob1, 0, be1);
        MilatroCall in2 = incoming(bob2, 0, be2);
        answerAndConnect(out, ae, in1, be1);
        await("answered elsewhere", () -> be2.list.contains("other:ANSWERED"));
        assertTrue(in2.isHandledOnAnotherDevice());
        // The device that did not answer never got a peer connection.
        assertNull(in2.getPeerConnection());
        // The call goes on elsewhere, so bob2 still knows it: the server refuses its late ringing
        // (r 2, reported as -2) and tells it when bob1 ends the call.
        in2.ringing(new Result());
        // The server's r 2 reaches the listener's onError as -2.
        await("refused", () -> be2.list.contains("error:-2"));
        in1.hangup();
        // bob2 hears of the end through onHandledOnAnotherDevice with ENDED, and it drops the call
        // from its map.
        await("ended", () -> be2.list.contains("other:ENDED") && ae.list.contains("state:ENDED")
                && bob2.getCallsByStringId().isEmpty());
    }

    @Test
    public void inCallActionsAreAnswered() throws Exception {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        // carol is connected so that the transfer to her has a target.
        connect("carol");
        Events ae = new Events();
        Events be = new Events();
        MilatroCall out = call(alice, "bob", ae);
        MilatroCall in = incoming(bob, 0, be);
        answerAndConnect(out, ae, in, be);
        out.mute(true);
        // Mute switches the local audio track at once, with no server round trip, so it is
        // asserted right away.
        assertFalse(out.getPeerConnection().localAudioTrack.enabled());
        out.mute(false);
        assertTrue(out.getPeerConnection().localAudioTrack.enabled());
        Result result = new Result();
        out.hold(result);
        out.unhold(result);
        out.sendDTMF("1#", result);
        out.sendCallInfo(new JSONObject().put("note", "hi"), result);
        out.transferToUserId("carol", result);
        out.transferToUserId("", result);
        // Six requests share one Result. Only the transfer to an empty user id fails, with code 5,
        // and it is the last reply.
        await("replies", () -> result.list.size() == 6);
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok", "error:5"), result.list);
        // The callee receives the JSON through onCallInfo, and its compact toString is what is
        // compared.
        await("info", () -> be.list.contains("info:{\"note\":\"hi\"}"));
    }

    @Test
    public void callStatsAreSentAfterTheNextConnect() throws Exception {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Events ae = new Events();
        Events be = new Events();
        MilatroCall out = call(alice, "bob", ae);
        MilatroCall in = incoming(bob, 0, be);
        answerAndConnect(out, ae, in, be);
        String callId = out.getCallId();
        LocalStore store = LocalStore.getInstance(RuntimeEnvironment.getApplication());
        // While the call runs, samples are written into the LocalStore entry "stats". The key name
        // is from the test.
        await("stats sampled", () -> String.valueOf(store.get("stats")).contains("callPacketsReceived"));
        out.hangup();
        await("ended", () -> be.list.contains("state:ENDED"));

        // Connecting alice again is what uploads the stored stats, and they arrive at the server
        // as a trace log for that call id.
        connect("alice");
        await("trace log", () -> !server.calls.traceLogs.isEmpty());
        JSONObject log = server.calls.traceLogs.get(0);
        assertEquals(callId, log.getString("call_id"));
        JSONArray stats = log.getJSONObject("content").getJSONArray("stats");
        assertTrue(stats.length() > 0);
        // Once the upload is done, this call's samples are removed from the store.
        await("sent stats dropped", () -> !store.get("stats").contains(callId));
        awaitVolleyStopped();
    }

    @Test
    public void errorsOfCallRequests() throws Exception {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Events ae = new Events();
        // no such user, and no SIP trunk to call a number
        call(alice, "nobody", ae);
        await("make call error", () -> ae.list.contains("error:6"));
        // a known user with no connected device can't take the call
        server.users.put("dave", new JSONObject().put("userId", "dave"));
        Events de = new Events();
        call(alice, "dave", de);
        await("unavailable", () -> de.list.contains("state:ENDED") && alice.getCallsByStringId().isEmpty());
        // hung up before the server gave the callId: the server call is stopped once it comes
        call(alice, "bob", ae).hangup();
        // Index 0 because the calls to nobody and dave never reached bob.
        MilatroCall in = incoming(bob, 0, new Events());
        await("stopped", () -> !bob.getCallsByStringId().containsKey(in.getCallId()));
        // a request about a call the server no longer has
        Result result = new Result();
        // The server no longer has this call, so the DTMF request fails with error 1.
        in.sendDTMF("1", result);
        await("reply", () -> result.list.contains("error:1"));
    }
}
