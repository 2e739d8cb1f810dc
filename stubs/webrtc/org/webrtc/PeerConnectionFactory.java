// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates peer connections, sources, tracks and streams. Each factory owns one signaling thread:
 * every peer connection it creates runs its work and calls its observers there, as WebRTC does.
 */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private final ScheduledExecutorService signalingThread = new ScheduledThreadPoolExecutor(1, task -> {
        Thread t = new Thread(task, "signaling_thread");
        t.setDaemon(true);
        return t;
    });
    final boolean h264HighProfile;

    public static class InitializationOptions {
        /** The context would load the native library; there is none to load. */
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private DefaultVideoEncoderFactory encoderFactory;

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        /**
         * The decoder factory is dropped here; WebRTC uses it to build the decoders.
         */
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        /** As in WebRTC, initialize must have run first. */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            // Only the encoder factory's H.264 High Profile flag is kept here.
            return new PeerConnectionFactory(encoderFactory != null && encoderFactory.enableH264HighProfile);
        }
    }

    private PeerConnectionFactory(boolean h264HighProfile) {
        this.h264HighProfile = h264HighProfile;
    }

    /**
     * The options are ignored; this only sets the flag that createPeerConnectionFactory checks.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * The constraints are ignored, and the source yields no audio here.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * The screencast flag is ignored here.
     */
    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    /** Work already queued still runs; nothing can be queued after. */
    public void dispose() {
        signalingThread.shutdown();
    }

    /** Runs the task on the signaling thread after the delay; a failure is printed, not lost. */
    void post(long delayMs, Runnable task) {
        signalingThread.schedule(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
