package com.milatro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.webrtc.WebRtcFactory;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;
import com.milatro.testing.StandInTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.Camera2Capturer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

/**
 * Video rooms: clients join a room of the stand-in with a room token, publish tracks, subscribe to
 * the others' and talk in it.
 */
public class MilatroVideoTest extends StandInTest {

    @Test
    public void connectGivesTheParticipantsAndTracksAlreadyInTheRoom() {
        MilatroClient alice = connect("alice");
        // Each connect returns only after that user's login succeeded, so both clients are online
        // before any room work.
        MilatroClient bob = connect("bob");
        Events aliceEvents = new Events();
        MilatroRoom aliceRoom = join(alice, "r1", aliceEvents);
        // Alice publishes before Bob joins, so Bob can only learn of the track from the reply to
        // his own connect, not from an added event.
        MilatroVideoTrack published = publish(alice, aliceRoom);

        Events bobEvents = new Events();
        MilatroRoom bobRoom = join(bob, "r1", bobEvents);

        // The first connected callback carries the same room object that MilatroVideo.connect
        // returned.
        assertSame(bobRoom, bobEvents.connected.get(0));
        assertEquals(MilatroRoom.State.CONNECTED, bobRoom.getState());
        assertSame(bobRoom, bob.getRooms().get("r1"));
        LocalParticipant me = bobRoom.getLocalParticipant();
        assertEquals("bob", me.getId());
        // The local participant's id is bob, not the token's user "owner", so the identity in the
        // room comes from the client.
        assertTrue(me.isPermissionPublish() && me.isPermissionSubscribe() && me.isPermissionControlRoom());
        assertEquals(1, bobRoom.getRemoteParticipants().size());
        // Remote participants are looked up by user id.
        List<MilatroVideoTrack> tracks = bobRoom.getRemoteParticipant("alice").getTracks();
        assertEquals(1, tracks.size());
        MilatroVideoTrack track = tracks.get(0);
        assertEquals(published.getId(), track.getId());
        assertEquals("alice", track.getUserId());
        assertTrue(track.audioEnabled() && track.videoEnabled() && !track.isLocal());
        // Before any subscription the room's track map is keyed by track id; after subscribe the
        // same track is found under its call id.
        assertSame(track, bobRoom.getTracks().get(track.getId()));

        // The room's members learn of the newcomer, keyed by user id.
        await("alice told of bob", () -> !aliceEvents.joined.isEmpty());
        assertEquals("bob", aliceEvents.joined.get(0).getId());
        assertSame(aliceEvents.joined.get(0), aliceRoom.getRemoteParticipantMap().get("bob"));
    }

    @Test
    public void aTokenThatNamesNoRoomIsRefused() {
        MilatroClient alice = connect("alice");
        Events events = new Events();
        // A plain access token with no roomId claim.
        MilatroRoom room = MilatroVideo.connect(alice, server.createToken("alice", null), events);

        await("refused", () -> !events.errors.isEmpty());
        // The code is compared as it stands; the room never reaches CONNECTED.
        assertEquals(7, events.errors.get(0).code);
        assertEquals(MilatroRoom.State.CONNECTING, room.getState());
        // A refused room is never registered with the client.
        assertTrue(alice.getRooms().isEmpty());
    }

    @Test
    public void aPublishedTrackReachesTheOthersWhoSubscribeToItsStream() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Events aliceEvents = new Events();
        Events bobEvents = new Events();
        MilatroRoom aliceRoom = join(alice, "r1", aliceEvents);
        MilatroRoom bobRoom = join(bob, "r1", bobEvents);

        // Published after both have joined, so Bob hears of it through onVideoTrackAdded.
        MilatroVideoTrack published = publish(alice, aliceRoom);
        await("bob told of the track", () -> !bobEvents.added.isEmpty());
        MilatroVideoTrack remote = bobEvents.added.get(0);
        assertEquals(published.getId(), remote.getId());
        assertSame(remote, bobRoom.getRemoteParticipant("alice").getTracks().get(0));

        // The server announces the track to its publisher too; its own track is not added again.
        // A message sent after the announcement comes back after it.
        Status sent = new Status();
        // sendMessge is spelled as the room API spells it.
        aliceRoom.sendMessge(new JSONObject(), sent);
        await("message sent", sent::done);
        // Because the message comes back after the announcement, an empty list here is not a race:
        // the announcement has already been handled and skipped.
        assertTrue(aliceEvents.added.isEmpty());
        assertEquals(1, aliceRoom.getTracks().size());

        // Returns only after onMediaAvailable, so the stream's tracks can be counted right away.
        Media media = subscribe(bobRoom, remote);
        // One video and one audio track, matching the audio-and-video options given to subscribe.
        assertEquals(1, remote.mediaStream.videoTracks.size());
        assertEquals(1, remote.mediaStream.audioTracks.size());
        assertSame(remote, bobRoom.getTracks().get(remote.getCallId()));
        // The CONNECTED media state can come later than media availability, so it is awaited
        // separately.
        await("media connected", () -> media.states.contains(MilatroVideoTrack.MediaState.CONNECTED));

        // The remote stream's video is what a renderer of the track shows.
        TextureViewRenderer view = remote.getView2(bob.getContext());
        remote.renderView2();
        assertTrue(remote.mediaStream.videoTracks.get(0).sinks.contains(view));
    }

    @Test
    public void unsubscribeAndUnpublish() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Events bobEvents = new Events();
        MilatroRoom aliceRoom = join(alice, "r1", new Events());
        MilatroRoom bobRoom = join(bob, "r1", bobEvents);
        MilatroVideoTrack published = publish(alice, aliceRoom);
        await("bob told of the track", () -> !bobEvents.added.isEmpty());
        MilatroVideoTrack remote = bobEvents.added.get(0);
        subscribe(bobRoom, remote);

        Status unsubscribed = new Status();
        bobRoom.unsubscribe(remote, unsubscribed);
        await("unsubscribed", unsubscribed::done);
        // Exactly one success callback, not two.
        assertEquals(1, unsubscribed.successes.get());
        // The server's side of that subscription is gone.
        Status again = new Status();
        // A second unsubscribe for the same track is answered with error code 1.
        bobRoom.unsubscribe(remote, again);
        await("unsubscribed again", again::done);
        assertEquals(1, again.errors.get(0).code);

        Status unpublished = new Status();
        aliceRoom.unpublish(published, unpublished);
        // Both the removal event and the unpublish reply are awaited, without assuming which
        // arrives first.
        await("bob told of the removal", () -> !bobEvents.removed.isEmpty() && unpublished.done());
        assertEquals(1, unpublished.successes.get());
        // The removed track is the same object Bob was given in onVideoTrackAdded.
        assertSame(remote, bobEvents.removed.get(0));
        assertTrue(bobRoom.getTracks().isEmpty());
        assertTrue(bobRoom.getRemoteParticipant("alice").getTracks().isEmpty());
    }

    @Test
    public void leavingRemovesTheParticipantAndItsTracksForTheOthers() {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Events aliceEvents = new Events();
        Events bobEvents = new Events();
        MilatroRoom aliceRoom = join(alice, "r1", aliceEvents);
        MilatroRoom bobRoom = join(bob, "r1", bobEvents);
        // This time Bob publishes, and then Bob is the one who leaves.
        MilatroVideoTrack published = publish(bob, bobRoom);
        await("alice told of the track", () -> !aliceEvents.added.isEmpty());

        Status left = new Status();
        bobRoom.leave(false, left);
        await("bob disconnected", () -> !bobEvents.disconnected.isEmpty());
        // Once onDisconnected has been seen, the leave request's success has already been counted.
        assertEquals(1, left.successes.get());
        assertEquals(MilatroRoom.State.DISCONNECTED, bobRoom.getState());
        // The client forgets a room it has left.
        assertTrue(bob.getRooms().isEmpty());

        // A track nobody subscribed to is removed as well.
        await("alice told", () -> !aliceEvents.left.isEmpty() && !aliceEvents.removed.isEmpty());
        // The departed participant is reported by its user id.
        assertEquals("bob", aliceEvents.left.get(0).getId());
        assertTrue(aliceRoom.getRemoteParticipants().isEmpty());
        assertEquals(published.getId(), aliceEvents.removed.get(0).getId());
        assertTrue(aliceRoom.getTracks().isEmpty());
    }

    @Test
    public void sendMessgeReachesTheOthers() throws JSONException {
        MilatroClient alice = connect("alice");
        MilatroClient bob = connect("bob");
        Events aliceEvents = new Events();
        Events bobEvents = new Events();
        MilatroRoom aliceRoom = join(alice, "r1", aliceEvents);
        join(bob, "r1", bobEvents);

        Status sent = new Status();
        // The payload is any JSONObject; the receiver reads the same "text" field back.
        aliceRoom.sendMessge(new JSONObject().put("text", "hello"), sent);

        await("bob got it", () -> !bobEvents.messages.isEmpty() && sent.done());
        assertEquals("hello", bobEvents.messages.get(0).getString("text"));
        // The sender arrives as Alice's RemoteParticipant on Bob's side.
        assertEquals("alice", bobEvents.senders.get(0).getId());
        assertEquals(1, sent.successes.get());
        // The sender is not sent its own message.
        assertTrue(aliceEvents.messages.isEmpty());
    }

    @Test
    public void releaseFreesEveryTrackOfTheRoom() {
        MilatroClient alice = connect("alice");
        MilatroRoom room = join(alice, "r1", new Events());
        MilatroVideoTrack track = publish(alice, room);
        // Read before release, because release sets track.videoCapturer to null, as the last test
        // shows.
        Camera2Capturer camera = (Camera2Capturer) track.videoCapturer;
        SurfaceTextureHelper helper = track.surfaceTextureHelper;

        MilatroVideo.release(room);

        assertTrue(room.getTracks().isEmpty());
        // Each track's peer connection is dropped, along with its capturer and helper.
        assertNull(track.peerConnection);
        assertFalse(camera.capturing);
        assertTrue(helper.disposed);
        // Once the room is released, the static WebRtcFactory instance is null as well.
        assertNull(WebRtcFactory.instance);
    }

    @Test
    public void aTrackIsRenderedInASurfaceViewRendererAndATextureViewRenderer() {
        Context context = RuntimeEnvironment.getApplication();
        // A local track made from the application context alone, with no client or room.
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(context, audioAndVideo());

        SurfaceViewRenderer surface = track.getView(context);
        // A second getView returns the same renderer, so it is built only once.
        assertSame(surface, track.getView(context));
        // With no scaling type given, the renderer is initialised with ASPECT_FIT and added as a
        // sink of the video track.
        track.renderView(true);
        assertTrue(surface.initialized && surface.hardwareScaler);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, surface.scalingType);
        assertTrue(track.videoTrack.sinks.contains(surface));
        // A second call with an explicit type changes only the scaling type of the same renderer.
        track.renderView(false, MilatroVideo.ScalingType.SCALE_ASPECT_FILL);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, surface.scalingType);

        TextureViewRenderer texture = track.getView2(context);
        assertSame(texture, track.getView2(context));
        track.renderView2();
        // The texture renderer shares the factory's static EGL context.
        assertSame(WebRtcFactory.eglBaseContext, texture.sharedContext);
        assertTrue(texture.hardwareScaler);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, texture.scalingType);
        assertTrue(track.videoTrack.sinks.contains(texture));
        track.renderView2(MilatroVideo.ScalingType.SCALE_ASPECT_BALANCED);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, texture.scalingType);

        // One release tears down both renderers: the surface renderer is uninitialised and the
        // texture renderer loses its shared context.
        track.release();
        assertFalse(surface.initialized);
        assertNull(texture.sharedContext);
    }

    @Test
    public void muteEnableVideoSwitchCameraAndRelease() {
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(RuntimeEnvironment.getApplication(), audioAndVideo());
        Camera2Capturer camera = (Camera2Capturer) track.videoCapturer;

        // mute(true) disables the audio track and enableVideo(false) the video track; each call
        // affects only its own track.
        track.mute(true);
        track.enableVideo(false);
        assertFalse(track.audioTrack.enabled());
        assertFalse(track.videoTrack.enabled());
        track.mute(false);
        assertTrue(track.audioTrack.enabled());

        // The starting camera name, kept to check that switchCamera moved away from it.
        String first = camera.cameraName;
        Status next = new Status();
        track.switchCamera(next);
        await("switched", next::done);
        assertEquals(1, next.successes.get());
        assertNotEquals(first, camera.cameraName);
        Status front = new Status();
        // With an index, the camera whose name is that number is chosen: 1 gives "1".
        track.switchCamera(front, 1);
        await("switched to 1", front::done);
        assertEquals("1", camera.cameraName);
        Status unknown = new Status();
        // Index 9 is refused with code -1.
        track.switchCamera(unknown, 9);
        await("refused", unknown::done);
        assertEquals(-1, unknown.errors.get(0).code);

        track.release();
        assertFalse(camera.capturing);
        // release also nulls the capturer and source, not only stopping them.
        assertNull(track.videoCapturer);
        assertNull(track.videoSource);
    }

    // ---- helpers

    private static MilatroVideoTrack.Options audioAndVideo() {
        // Both audio and video, used for published, subscribed and local tracks alike.
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(true);
        return options;
    }

    /** A room token of the stand-in: an access token with a roomId claim. */
    private String roomToken(String roomId) {
        try {
            // The token's user is always "owner"; only the roomId claim tells rooms apart.
            return server.createToken("owner", new JSONObject().put("roomId", roomId));
        } catch (JSONException e) {
            // put declares JSONException, so it is rethrown unchecked to keep the callers free of
            // throws clauses.
            throw new IllegalStateException(e);
        }
    }

    private MilatroRoom join(MilatroClient client, String roomId, Events events) {
        MilatroRoom room = MilatroVideo.connect(client, roomToken(roomId), events);
        // Only a connect is awaited, so a refused join fails here after the 10 s timeout.
        await(client.getUserId() + " in " + roomId, () -> !events.connected.isEmpty());
        return room;
    }

    /** A camera track published in the room, once the server has answered its offer. */
    private MilatroVideoTrack publish(MilatroClient client, MilatroRoom room) {
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(client.getContext(), audioAndVideo());
        Status published = new Status();
        room.publish(track, published);
        // Waits for remoteReady rather than the Status, so the return comes only once the answer
        // has arrived.
        await("answer to the offer", () -> track.remoteReady);
        // By then the publish request must have succeeded exactly once.
        assertEquals(1, published.successes.get());
        return track;
    }

    /** Subscribes to a remote track and returns once its stream has arrived. */
    private Media subscribe(MilatroRoom room, MilatroVideoTrack track) {
        Media media = new Media();
        // The listener is set before subscribe, so onMediaAvailable cannot arrive unseen.
        track.setListener(media);
        Status subscribed = new Status();
        room.subscribe(track, audioAndVideo(), subscribed);
        // Any positive count ends the wait; the success count is checked afterwards.
        await("remote stream", () -> media.available.get() > 0);
        assertEquals(1, subscribed.successes.get());
        return media;
    }

    /** Records the outcome of one request. */
    public static class Status extends StatusListener {
        /**
         * A counter rather than a flag, so tests can assert exactly one success.
         */
        public final AtomicInteger successes = new AtomicInteger();
        public final List<MilatroError> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess() {
            successes.incrementAndGet();
        }

        @Override
        public void onError(MilatroError error) {
            errors.add(error);
        }

        public boolean done() {
            // True on either outcome; callers then check which one it was.
            return successes.get() > 0 || !errors.isEmpty();
        }
    }

    static class Media implements MilatroVideoTrack.Listener {
        /**
         * Counts onMediaAvailable calls; subscribe waits for the first.
         */
        final AtomicInteger available = new AtomicInteger();
        /**
         * Every media state in arrival order, so tests can ask whether CONNECTED was ever reached.
         */
        final List<MilatroVideoTrack.MediaState> states = new CopyOnWriteArrayList<>();

        @Override
        public void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
            states.add(mediaState);
        }

        @Override
        public void onMediaAvailable() {
            available.incrementAndGet();
        }
    }

    /** Records a room's callbacks. */
    public static class Events implements MilatroRoomListener {
        /**
         * Each list keeps its callbacks in arrival order; callers poll them through await.
         */
        public final List<MilatroRoom> connected = new CopyOnWriteArrayList<>();
        public final List<MilatroRoom> disconnected = new CopyOnWriteArrayList<>();
        public final List<MilatroError> errors = new CopyOnWriteArrayList<>();
        public final List<RemoteParticipant> joined = new CopyOnWriteArrayList<>();
        public final List<RemoteParticipant> left = new CopyOnWriteArrayList<>();
        public final List<MilatroVideoTrack> added = new CopyOnWriteArrayList<>();
        public final List<MilatroVideoTrack> removed = new CopyOnWriteArrayList<>();
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        public final List<RemoteParticipant> senders = new CopyOnWriteArrayList<>();

        @Override
        public void onConnected(MilatroRoom room) {
            connected.add(room);
        }

        @Override
        public void onDisconnected(MilatroRoom room) {
            disconnected.add(room);
        }

        @Override
        public void onError(MilatroRoom room, MilatroError error) {
            errors.add(error);
        }

        @Override
        public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
            joined.add(participant);
        }

        @Override
        public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
            left.add(participant);
        }

        @Override
        public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
            added.add(track);
        }

        @Override
        public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
            removed.add(track);
        }

        @Override
        public void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant from) {
            // messages and senders are appended one after the other, so the same index pairs a
            // message with its sender.
            messages.add(message);
            senders.add(from);
        }
    }
}
