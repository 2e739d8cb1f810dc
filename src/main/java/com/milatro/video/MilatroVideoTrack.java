/*
 * Holds the state of one WebRTC media track in a call, either local (published) or remote
 * (subscribed), and drives its peer connection, rendering and cleanup. initialize or
 * initializeScreen gets the shared WebRtcFactory and has it attach local capture to this object;
 * publish and subscribe both go through connect, which builds a PeerConnection bound to a
 * PeerConnectionObserver and starts an offer through a VideoTrackSdpObserver. Descriptions and ICE
 * candidates are then fed back in through applyLocalDescription, applyRemoteDescription and
 * queueIceCandidate, all of which need the PeerConnection that connect creates. Views are created
 * lazily by getView or getView2 and filled by renderView or renderView2, and release tears
 * everything down.
 */
package com.milatro.video;

import sdk.core.media.CallPeerConnection;
import sdk.core.media.IceCandidateData;
import app.webrtc.VideoTrackSdpObserver;
import app.webrtc.WebRtcFactory;
import app.webrtc.PeerConnectionObserver;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class MilatroVideoTrack {
    /**
     * Identifier returned by getId; nothing in this class derives it, so it stays null until
     * setTrackId is called.
     */
    public String trackId;
    /**
     * audioEnabled and videoEnabled only choose the OfferToReceiveAudio and OfferToReceiveVideo
     * values in connect; the live tracks are switched separately by mute and enableVideo.
     */
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    /**
     * When true, connect asks to receive video even if videoEnabled is false.
     */
    public boolean screenCapture = false;
    public boolean screenEnabled = false;

    public String userId;

    public String roomId;
    public String callId;
    public String serverUrl;
    public MilatroClient client;

    /**
     * Holds IceCandidateData received before both localReady and remoteReady are true; it is
     * drained by queueIceCandidate, and by VideoTrackSdpObserver once the remote description is
     * set.
     */
    public LinkedBlockingQueue pendingCandidates = new LinkedBlockingQueue();
    /**
     * Changed only through the setters; queueIceCandidate flushes to the peer connection only
     * while both are true, and release does not reset them.
     */
    public boolean localReady;
    public boolean remoteReady;

    /**
     * Stored for MediaState and media-available callbacks; this class itself only sets and returns
     * it.
     */
    public Listener listener;

    /**
     * For a local track this stream is added to the peer connection on publish; for a remote track
     * its first video track is what the renderView methods draw.
     */
    public MediaStream mediaStream;
    public PeerConnection peerConnection;
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    /**
     * Chooses whether rendering uses videoTrack or the stream's first video track, and whether
     * release also disposes the capturer, texture helper and video source.
     */
    public boolean local;
    public AudioSource audioSource;

    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    /**
     * Has no setter here; release disposes it only for local tracks.
     */
    public SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Each renderer is created lazily by getView or getView2 and set back to null by release.
     */
    public SurfaceViewRenderer surfaceView;
    public TextureViewRenderer textureView;

    /**
     * Set by initialize, initializeScreen or connect; renderView(boolean) and renderView2() do
     * nothing while it is null.
     */
    public WebRtcFactory factory;

    public TrackType trackType = TrackType.CAMERA;

    public String getId() {
        return trackId;
    }

    public void setTrackId(String id) {
        this.trackId = id;
    }

    public boolean audioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isScreenCapture() {
        return screenCapture;
    }

    public void setScreenCapture(boolean screenCapture) {
        this.screenCapture = screenCapture;
    }

    public boolean isScreenEnabled() {
        return screenEnabled;
    }

    public void setScreenEnabled(boolean screenEnabled) {
        this.screenEnabled = screenEnabled;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    public String getRoomId() {
        return this.roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getCallId() {
        return this.callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public MilatroClient getClient() {
        return this.client;
    }

    public void setClient(MilatroClient client) {
        this.client = client;
    }

    public LinkedBlockingQueue getPendingCandidates() {
        return pendingCandidates;
    }

    public void setLocalReady(boolean localReady) {
        this.localReady = localReady;
    }

    public void setRemoteReady(boolean remoteReady) {
        this.remoteReady = remoteReady;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMediaStream(MediaStream stream) {
        this.mediaStream = stream;
    }

    public PeerConnection getPeerConnection() {
        return this.peerConnection;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    };

    public void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    /**
     * Fetches the shared factory for the context and passes this track and the options to
     * addLocalTracks; call it before rendering a local track so factory is set.
     */
    public void initialize(Context context, Options options) {
        factory = WebRtcFactory.getInstance(context);
        factory.addLocalTracks(context, this, options);
    }

    /**
     * Same as initialize, but hands the given screen capturer and dimensions to addScreenTrack
     * instead of the options.
     */
    public void initializeScreen(Context context, VideoDimensions videoDimensions, ScreenCapturerAndroid screenCapturer) {
        factory = WebRtcFactory.getInstance(context);
        factory.addScreenTrack(context, this, videoDimensions, screenCapturer);
    }

    /**
     * Each resource is disposed only if present and then nulled, so a second call does nothing
     * more; peer connection, views and audio source are released for every track, capture-side
     * objects only for local ones.
     */
    public void release() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (surfaceView != null) {
            surfaceView.release();
            surfaceView = null;
        }
        if (textureView != null) {
            textureView.release();
            textureView = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        // Remote tracks skip this block, so their capturer, texture helper and video source fields
        // are left as they are.
        if (local) {
            if (videoCapturer != null) {
                // An interrupt while stopping capture is rethrown unchecked, so dispose and the
                // remaining steps of this block do not run.
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
        }
    }

    /**
     * Returns the same renderer on every call until release clears it; the view shows nothing
     * until renderView attaches a track to it.
     */
    public SurfaceViewRenderer getView(Context context) {
        if (surfaceView == null) {
            surfaceView = new SurfaceViewRenderer(context);
        }
        return surfaceView;
    }

    public TextureViewRenderer getView2(Context context) {
        if (textureView == null) {
            textureView = new TextureViewRenderer(context);
        }
        return textureView;
    }

    /**
     * Does nothing unless both factory and surfaceView exist. A remote track shows only the video
     * track at index 0, so a stream with two video tracks displays the first and one with none
     * attaches nothing.
     */
    public void renderView(boolean mirror) {
        if (factory != null && surfaceView != null) {
            if (local) {
                factory.attachRenderer(videoTrack, surfaceView, mirror, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            } else {
                if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                    factory.attachRenderer(mediaStream.videoTracks.get(0), surfaceView, mirror, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
                }
            }
        }
    }

    /**
     * TextureView counterpart of renderView(boolean), with no mirror flag and the same checks on
     * factory, view and remote stream.
     */
    public void renderView2() {
        if (factory != null && textureView != null) {
            if (local) {
                factory.attachTextureRenderer(videoTrack, textureView, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
            } else {
                if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                    factory.attachTextureRenderer(mediaStream.videoTracks.get(0), textureView, MilatroVideo.ScalingType.SCALE_ASPECT_FIT);
                }
            }
        }
    }

    /**
     * Unlike the one-argument form it does not check factory or surfaceView, so initialize or
     * connect and getView must already have run.
     */
    public void renderView(boolean mirror, MilatroVideo.ScalingType scalingType) {
        if (local) {
            factory.attachRenderer(videoTrack, surfaceView, mirror, scalingType);
        } else {
            if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                factory.attachRenderer(mediaStream.videoTracks.get(0), surfaceView, mirror, scalingType);
            }
        }
    }

    /**
     * Needs factory and textureView set beforehand, as this form does not check them.
     */
    public void renderView2(MilatroVideo.ScalingType scalingType) {
        if (local) {
            factory.attachTextureRenderer(videoTrack, textureView, scalingType);
        } else {
            if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                factory.attachTextureRenderer(mediaStream.videoTracks.get(0), textureView, scalingType);
            }
        }
    }

    /**
     * Enabled state is the inverse of mute, so mute(true) calls setEnabled(false); without an
     * audio track it does nothing, and audioEnabled is left unchanged.
     */
    public void mute(boolean mute) {
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

    /**
     * Toggles only the live video track; videoEnabled, which connect reads, is left unchanged.
     */
    public void enableVideo(boolean enable) {
        if (videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
    }

    /**
     * Acts only when the capturer is a CameraVideoCapturer; otherwise the listener is never
     * called. Errors reach it as a MilatroError with code -1 and the library's description.
     */
    public void switchCamera(final StatusListener statusListener) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    if (statusListener != null) statusListener.onSuccess();
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    if (statusListener != null)
                        statusListener.onError(new MilatroError(-1, errorDescription));
                }
            });
        }
    }

    /**
     * The facing value goes to the library as a camera name string, so facing 1 is passed as "1".
     */
    public void switchCamera(final StatusListener statusListener, int facing) {
        if (videoCapturer != null && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    if (statusListener != null) statusListener.onSuccess();
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    if (statusListener != null)
                        statusListener.onError(new MilatroError(-1, errorDescription));
                }
            }, String.valueOf(facing));
        }
    }

    /**
     * Publishing is connect with the local mediaStream added before the offer.
     */
    public void publish(Context context) {
        connect(context, true);
    }

    /**
     * Subscribing builds the connection without adding any local stream.
     */
    public void subscribe(Context context) {
        connect(context, false);
    }

    /**
     * Needs the PeerConnection made by connect; the observer receives the success or failure of
     * setting the description.
     */
    public void applyLocalDescription(SessionDescription sessionDescription, VideoTrackSdpObserver milatroSdpObserver) {
        peerConnection.setLocalDescription(milatroSdpObserver, sessionDescription);
    }

    public void applyRemoteDescription(SessionDescription sessionDescription, VideoTrackSdpObserver milatroSdpObserver) {
        peerConnection.setRemoteDescription(milatroSdpObserver, sessionDescription);
    }

    // Candidates are buffered until both sides are ready, then flushed in order.
    public synchronized void queueIceCandidate(IceCandidateData iceCandidateData) {
        // With two candidates queued and both flags true, an incoming call adds the two queued
        // ones in arrival order and then the new one; being synchronized with addIceCandidate
        // keeps these adds from interleaving with other threads on this object.
        if (localReady && remoteReady) {
            while (!pendingCandidates.isEmpty()) {
                IceCandidateData candidate = (IceCandidateData) pendingCandidates.poll();
                addIceCandidate(candidate);
            }
            addIceCandidate(iceCandidateData);
        } else {
            pendingCandidates.add(iceCandidateData);
        }
    }

    /**
     * Converts the data to a library IceCandidate and adds it at once, bypassing the queue;
     * peerConnection must already exist.
     */
    public synchronized void addIceCandidate(IceCandidateData iceCandidateData) {
        IceCandidate iceCandidate = new IceCandidate(iceCandidateData.sdpMid, iceCandidateData.sdpMLineIndex, iceCandidateData.sdp);
        peerConnection.addIceCandidate(iceCandidate);
    }

    /**
     * Each call builds a new PeerConnection, disposing the previous one. Both publish and
     * subscribe create the offer.
     */
    public final void connect(Context context, boolean publish) {
        // Server list comes from CallPeerConnection.getIceServers applied to
        // MilatroVideo.iceServers and is read fresh on every connect.
        LinkedList iceServers = CallPeerConnection.getIceServers(MilatroVideo.iceServers);
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // BALANCED bundling, required RTCP muxing, continual gathering and disabled TCP candidates
        // mean only UDP candidates are gathered, and gathering keeps running after the first set.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        factory = WebRtcFactory.getInstance(context);
        // The old connection is disposed before the field is replaced; the new observer is bound
        // to this track.
        if (peerConnection != null) peerConnection.dispose();
        peerConnection = factory.createPeerConnection(rtcConfig, new PeerConnectionObserver(this));
        // Only publish adds the local stream; a subscribe offer carries no local media and relies
        // on the receive constraints below.
        if (publish) peerConnection.addStream(mediaStream);

        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        // Example: audioEnabled false, videoEnabled false and screenCapture true give
        // OfferToReceiveAudio "false" and OfferToReceiveVideo "true".
        if (audioEnabled) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        } else {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        }
        if (videoEnabled || screenCapture) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        } else {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        }

        // The observer is given this track so its SDP callbacks can act on it after createOffer
        // completes.
        VideoTrackSdpObserver videoTrackSdpObserver = new VideoTrackSdpObserver(this, true);
        peerConnection.createOffer(videoTrackSdpObserver, sdpMediaConstraints);
    }

    /**
     * Each kind carries a short code, CAMERA 0, SCREEN 1 and PLAYER 2, returned by getValue;
     * trackType defaults to CAMERA.
     */
    public enum TrackType {
        CAMERA(0), SCREEN(1), PLAYER(2);

        public final short value;

        TrackType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Connection states with short codes CONNECTED 0 and DISCONNECTED 1, returned by getValue.
     */
    public enum MediaState {
        CONNECTED(0), DISCONNECTED(1);

        public final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Callback pair for MediaState changes and for media becoming available on this track.
     */
    public interface Listener {
        void onMediaStateChange(MediaState mediaState);

        void onMediaAvailable();
    }

    /**
     * Plain settings passed by initialize to addLocalTracks; each setter is named after its field
     * and returns nothing, so calls cannot be chained.
     */
    public static class Options {
        public boolean audio;
        public boolean video;
        public boolean screen;

        public VideoDimensions videoDimensions;

        public boolean audioEnabled() {
            return audio;
        }

        public void audio(boolean audio) {
            this.audio = audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public void video(boolean video) {
            this.video = video;
        }

        public boolean screenEnabled() {
            return screen;
        }

        public void screen(boolean screen) {
            this.screen = screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }

        public void videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
        }
    }
}
