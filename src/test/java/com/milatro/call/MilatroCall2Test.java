/*
 * Checks MilatroCall2 room calls between clients connected to a StandInServer. It covers making,
 * inviting, ringing and answering calls, rejection, cancellation before the answer, hang-up,
 * answering on a second device, republishing the local track, stats, and tracks published before
 * the answer. invite and answered build the usual starting point: alice holds an outgoing call,
 * bob holds the incoming MilatroCall2, and each has a CallEvents listener. CallEvents records
 * every callback in thread-safe lists and counters, which the tests poll with await because
 * signaling and media events arrive on client threads. drain lets a test wait on the caller's
 * executor before it reads room state.
 */
package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2.SignalingState;
import com.milatro.testing.StandInTest;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTest.Events;
import com.milatro.video.MilatroVideoTest.Status;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Room calls: the caller's MilatroCall2 gets a room from the stand-in and joins it, the callee is
 * invited and joins it on answering.
 */
public class MilatroCall2Test extends StandInTest {

    @Test
    public void aCallIsMadeInvitedRungAndAnswered() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        CallEvents caller = new CallEvents();
        // The second constructor argument is null; video, custom data and listener are set before
        // makeCall, and the callee later sees the first two on its incoming call.
        MilatroCall2 call = new MilatroCall2(alice, null, "alice", "bob");
        call.setVideoCall(true);
        call.setCustomData("order 7");
        call.setListener(caller);
        call.makeCall();

        // The caller joins the call's room and publishes its track at once.
        await("calling", () -> caller.states.contains(SignalingState.CALLING) && caller.localStreams.get() > 0);
        // The first signaling change carries reason Calling, and the call is registered in alice's
        // string-id map under its call id.
        assertEquals("Calling", caller.reasons.get(0));
        assertSame(call, alice.getCalls2ByStringId().get(call.getCallId()));
        await("invited", () -> !recorder(bob).incomingCalls2.isEmpty());
        MilatroCall2 incoming = recorder(bob).incomingCalls2.get(0);
        assertEquals(call.getCallId(), incoming.getCallId());
        assertEquals("alice", incoming.getFrom());
        assertTrue(incoming.isVideoCall() && !incoming.isOutgoingCall());
        assertEquals("order 7", incoming.getCustomData());
        // Both sides hold the same room token, which the callee uses to join the caller's room
        // when it answers.
        assertEquals(call.getRoomToken(), incoming.getRoomToken());
        assertSame(incoming, bob.getCalls2ByStringId().get(call.getCallId()));

        CallEvents callee = new CallEvents();
        incoming.setListener(callee);
        Status ringing = new Status();
        // ringing tells the caller, whose listener then sees RINGING, and answers the Status with
        // exactly one success.
        incoming.ringing(ringing);
        await("ringing", () -> caller.states.contains(SignalingState.RINGING) && ringing.done());
        assertEquals(1, ringing.successes.get());

        Status answered = new Status();
        // Answering puts bob in the room: both sides get a remote stream, the callee publishes its
        // own, and the caller's call becomes ANSWERED with status 200 and bob's remote track.
        incoming.answer(answered);
        await("both streams", () -> caller.remoteStreams.get() > 0 && callee.remoteStreams.get() > 0
                && callee.localStreams.get() > 0 && answered.done());
        assertEquals(SignalingState.ANSWERED, call.getState());
        assertEquals(200, call.getCallStatus());
        assertEquals("bob", call.getRemoteVideoTrack().getUserId());
        assertEquals("alice", incoming.getRemoteVideoTrack().getUserId());
        // Media connection is reported separately from signaling, so it is awaited on both sides
        // after the streams.
        await("media connected", () -> caller.mediaStates.contains(MilatroCall2.MediaState.CONNECTED)
                && callee.mediaStates.contains(MilatroCall2.MediaState.CONNECTED));
    }

    @Test
    public void aCallToAUserWithNoDeviceFails() {
        MilatroClient alice = connect("alice");
        CallEvents caller = new CallEvents();
        // nobody has no connected device. The call fails with error 480, is dropped from alice's
        // id map, and never gets a room.
        MilatroCall2 call = new MilatroCall2(alice, null, "alice", "nobody");
        call.setListener(caller);
        call.makeCall();

        await("refused", () -> !caller.errors.isEmpty() && alice.getCalls2ById().isEmpty());
        assertEquals(480, (int) caller.errors.get(0));
        assertNull(call.getVideoRoom());
    }

    @Test
    public void aRejectedCallIsBusyForTheCaller() {
        Call c = invite();
        Status rejected = new Status();
        // reject drops bob's call before returning, which is checked with no await; the caller
        // learns of it later and ends in BUSY.
        c.incoming.reject(rejected);

        assertTrue(c.bob.getCalls2ByStringId().isEmpty());
        // The caller drops the call after telling its listener.
        await("busy", () -> c.alice.getCalls2ByStringId().isEmpty() && rejected.done());
        assertEquals(SignalingState.BUSY, c.call.getState());
        assertEquals("Busy Here", c.caller.reasons.get(c.caller.reasons.size() - 1));
    }

    @Test
    public void hangingUpBeforeTheAnswerCancelsTheInvite() {
        Call c = invite();
        // hangup drops the caller's call before returning; bob's copy then ends, with ENDED as its
        // first state and status 487.
        c.call.hangup();
        assertTrue(c.alice.getCalls2ByStringId().isEmpty());

        await("cancelled", () -> c.bob.getCalls2ByStringId().isEmpty());
        assertEquals(SignalingState.ENDED, c.callee.states.get(0));
        assertEquals(487, c.incoming.getCallStatus());
    }

    @Test
    public void hangingUpEndsTheCallForTheOtherSide() {
        Call c = answered();
        // The room is read before hangup so it can still be checked once the call is dropped: it
        // must reach DISCONNECTED.
        MilatroRoom room = c.call.getVideoRoom();
        c.incoming.hangup();
        assertTrue(c.bob.getCalls2ByStringId().isEmpty());

        // The caller is told, leaves the room and drops the call.
        await("ended", () -> c.alice.getCalls2ByStringId().isEmpty() && room.getState() == MilatroRoom.State.DISCONNECTED);
        assertTrue(c.caller.states.contains(SignalingState.ENDED));
        assertEquals(487, c.call.getCallStatus());
    }

    @Test
    public void answeringOnOneDeviceStopsTheOthers() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        // bob logs in twice, so the invite reaches both of his devices.
        MilatroClient bobsTablet = connect("bob");
        MilatroCall2 call = new MilatroCall2(alice, null, "alice", "bob");
        call.setListener(new CallEvents());
        call.makeCall();
        await("both devices invited", () -> !recorder(bob).incomingCalls2.isEmpty() && !recorder(bobsTablet).incomingCalls2.isEmpty());
        CallEvents tablet = new CallEvents();
        recorder(bobsTablet).incomingCalls2.get(0).setListener(tablet);

        // Answering on the first device makes the tablet's listener get onHandledOnAnotherDevice
        // with ANSWERED, and the tablet drops its call.
        recorder(bob).incomingCalls2.get(0).answer(new Status());

        await("tablet told", () -> !tablet.handled.isEmpty() && bobsTablet.getCalls2ByStringId().isEmpty());
        assertEquals(SignalingState.ANSWERED, tablet.handled.get(0));
        assertEquals("This call is answered from another device.", tablet.handledReasons.get(0));
    }

    /** republishLocalTrack: a new camera track replaces the published one and keeps the call muted. */
    @Test
    public void republishLocalTrackReplacesTheLocalTrackAndKeepsItMuted() {
        Call c = answered();
        MilatroVideoTrack old = c.call.getLocalTrack();
        // mute disables the audio of the current local track; republishLocalTrack must carry that
        // muted state over to the new track.
        c.call.mute(true);
        assertFalse(old.audioTrack.enabled());

        c.call.republishLocalTrack();

        // onLocalStream fires again for the replacement, so the counter goes from 1 to 2.
        await("new track published", () -> c.caller.localStreams.get() == 2);
        MilatroVideoTrack current = c.call.getLocalTrack();
        assertNotSame(old, current);
        assertFalse(current.audioTrack.enabled());
        // The replacement is a camera track with video on, not a screen capture.
        assertTrue(current.videoEnabled() && !current.isScreenCapture());
        // The callee loses the old track and gets the new one (its remote stream stays the first).
        await("callee told", () -> !c.callee.removed.isEmpty() && !c.callee.added.isEmpty());
        assertEquals(old.getId(), c.callee.removed.get(0).getId());
        assertEquals(current.getId(), c.callee.added.get(0).getId());
    }

    /** getStats: received counters of the remote stream. */
    @Test
    public void getStatsCountsWhatTheRemoteStreamReceived() {
        Call c = answered();
        // getStats may answer on another thread, so the answers are collected in a copy-on-write
        // list.
        List<MilatroCall2.MilatroCallStats> stats = new CopyOnWriteArrayList<>();
        await("media connected", () -> c.caller.mediaStates.contains(MilatroCall2.MediaState.CONNECTED));

        // Counted from the time since the media connected: asked again until some have arrived.
        await("packets counted", () -> {
            // Each poll sends a new stats request and checks only the latest answer, so early
            // answers with zero counts do not matter.
            c.call.getStats(stats::add);
            MilatroCall2.MilatroCallStats last = stats.isEmpty() ? null : stats.get(stats.size() - 1);
            return last != null && last.videoPacketsReceived > 0 && last.callPacketsReceived > 0;
        });
        MilatroCall2.MilatroCallStats last = stats.get(stats.size() - 1);
        assertTrue(last.videoBytesReceived > 0 && last.callBytesReceived > 0 && last.timeStamp > 0);
    }

    /**
     * The caller is in the room before the callee answers; a track published there meanwhile is
     * not subscribed until the answer (RoomCallStateEventHandler on 200).
     */
    @Test
    public void tracksPublishedBeforeTheAnswerAreSubscribedOnTheAnswer() throws Exception {
        Call c = invite();
        MilatroClient carol = connect("carol");
        Events carolEvents = new Events();
        // carol joins the call's room directly with its room token, not through a call, and
        // publishes an audio and video track there.
        MilatroRoom carolRoom = MilatroVideo.connect(carol, c.call.getRoomToken(), carolEvents);
        await("carol in the room", () -> !carolEvents.connected.isEmpty());
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(true);
        carolRoom.publish(MilatroVideo.createLocalVideoTrack(carol.getContext(), options), new Status());

        MilatroRoom room = c.call.getVideoRoom();
        await("carol's track at the caller", () -> trackOf(room, "carol") != null);
        // After the drain, the caller has handled carol's track; a null listener and server URL
        // show it is known but not subscribed.
        drain(c.alice);
        MilatroVideoTrack track = trackOf(room, "carol");
        assertNull(track.getListener());
        assertNull(track.getServerUrl());

        // The answer makes the caller subscribe to the earlier track, which gives it a media
        // stream.
        c.incoming.answer(new Status());
        await("subscribed", () -> track.mediaStream != null);
        assertTrue(c.caller.remoteStreams.get() > 0);
    }

    // ---- helpers

    /** A call from alice to bob that bob has been invited to, with listeners on both sides. */
    private Call invite() {
        Call c = new Call();
        c.alice = connect("alice");
        c.bob = connect("bob");
        c.call = new MilatroCall2(c.alice, null, "alice", "bob");
        c.call.setVideoCall(true);
        c.call.setListener(c.caller);
        c.call.makeCall();
        await("caller in the room", () -> c.caller.localStreams.get() > 0 && !recorder(c.bob).incomingCalls2.isEmpty());
        c.incoming = recorder(c.bob).incomingCalls2.get(0);
        c.incoming.setListener(c.callee);
        return c;
    }

    /** The same, answered, with the remote stream on both sides. */
    private Call answered() {
        Call c = invite();
        c.incoming.answer(new Status());
        await("both streams", () -> c.caller.remoteStreams.get() > 0 && c.callee.remoteStreams.get() > 0);
        return c;
    }

    /**
     * Returns the first track in the room's list whose user id equals userId, or null;
     * userId.equals skips tracks that have a null user id.
     */
    private static MilatroVideoTrack trackOf(MilatroRoom room, String userId) {
        for (MilatroVideoTrack track : room.getTrackList()) {
            if (userId.equals(track.getUserId())) {
                return track;
            }
        }
        return null;
    }

    /** Waits until every task queued on the client's executor so far, and what they queue, has run. */
    private static void drain(MilatroClient client) throws Exception {
        // Two empty tasks are submitted one after the other, each waited on for at most five
        // seconds; a timeout throws out of the calling test.
        for (int i = 0; i < 2; i++) {
            client.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Holds one call as seen from both clients; the listeners are created up front so invite can
     * attach them before any event arrives.
     */
    static class Call {
        MilatroClient alice, bob;
        MilatroCall2 call, incoming;
        final CallEvents caller = new CallEvents();
        final CallEvents callee = new CallEvents();
    }

    /**
     * Records each callback for polling from the test thread; onCallInfo is ignored.
     */
    static class CallEvents implements MilatroCall2.MilatroCallListener {
        final List<SignalingState> states = new CopyOnWriteArrayList<>();
        final List<String> reasons = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        final List<SignalingState> handled = new CopyOnWriteArrayList<>();
        final List<String> handledReasons = new CopyOnWriteArrayList<>();
        final List<MilatroCall2.MediaState> mediaStates = new CopyOnWriteArrayList<>();
        final AtomicInteger localStreams = new AtomicInteger();
        final AtomicInteger remoteStreams = new AtomicInteger();
        final List<MilatroVideoTrack> added = new CopyOnWriteArrayList<>();
        final List<MilatroVideoTrack> removed = new CopyOnWriteArrayList<>();

        /**
         * states and reasons grow together, so one index pairs a state with its reason, as the
         * rejection test relies on when it reads the last reason.
         */
        @Override
        public void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason) {
            states.add(state);
            reasons.add(reason);
        }

        @Override
        public void onError(MilatroCall2 call, int code, String message) {
            errors.add(code);
        }

        @Override
        public void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState state, String reason) {
            handled.add(state);
            handledReasons.add(reason);
        }

        @Override
        public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) {
            mediaStates.add(state);
        }

        /**
         * Each call raises the counter, so a republished track shows as a second local stream.
         */
        @Override
        public void onLocalStream(MilatroCall2 call) {
            localStreams.incrementAndGet();
        }

        @Override
        public void onRemoteStream(MilatroCall2 call) {
            remoteStreams.incrementAndGet();
        }

        @Override
        public void onCallInfo(MilatroCall2 call, JSONObject info) {
        }

        @Override
        public void onVideoTrackAdded(MilatroVideoTrack track) {
            added.add(track);
        }

        @Override
        public void onVideoTrackRemoved(MilatroVideoTrack track) {
            removed.add(track);
        }
    }
}
