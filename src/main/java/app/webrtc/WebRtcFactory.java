/*
 * Owns the process-wide WebRTC state through a lazily built singleton. The first getInstance call
 * initializes the native library, creates a shared EGL context and builds a PeerConnectionFactory
 * with the default video encoder and decoder factories. The instance methods use that static
 * factory to put local camera/microphone or screen-capture streams onto a MilatroVideoTrack and to
 * create peer connections. They also attach tracks to surface or texture renderers bound to the
 * same EGL context. dispose tears down the factory and EGL state and clears the singleton, so
 * getInstance must be called again before the other methods are used.
 */
package app.webrtc;

import sdk.core.media.CallPeerConnection;

import android.content.Context;

import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.TextureViewRenderer;
import com.milatro.video.VideoDimensions;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRtcFactory {

    /**
     * Static and shared by every caller; null until the first getInstance call and again after
     * dispose.
     */
    public static PeerConnectionFactory factory;
    public static EglBase eglBase;
    public static WebRtcFactory instance;
    public static EglBase.Context eglBaseContext;

    /**
     * Synchronized so only one thread runs the one-time setup; later calls return the existing
     * instance and do not use the context argument.
     */
    public static synchronized WebRtcFactory getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcFactory();
            // Initialize PeerConnectionFactory globals.
            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(context.getApplicationContext())
                            .createInitializationOptions();


            // Native initialization has to happen before the EGL context and the factory are built
            // below.
            PeerConnectionFactory.initialize(initializationOptions);

            eglBase = EglBase.create();
            eglBaseContext = eglBase.getEglBaseContext();

            final DefaultVideoEncoderFactory encoderFactory;
            final DefaultVideoDecoderFactory decoderFactory;

            // The two false flags turn off the Intel VP8 encoder and H.264 high profile in the
            // default encoder factory.
            encoderFactory = new DefaultVideoEncoderFactory(eglBaseContext, false,
                    false);

            decoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);

            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
        }
        return instance;
    }

    public void addLocalTracks(Context context, MilatroVideoTrack localTrack, MilatroVideoTrack.Options options) {
        // These goog constraints ask for echo cancellation, gain control, a high-pass filter and
        // noise suppression on, and audio mirroring off; they take effect only if an audio source
        // is created below.
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googExperimentalNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));

        // We try to create LocalMediaStream
        MediaStream localMediaStream = factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        // The stream is attached to the track before any media tracks are added, so the track gets
        // a stream even when both audio and video are off.
        localTrack.setMediaStream(localMediaStream);

        // Audio follows options.audioEnabled(), while video below is decided by the track's own
        // videoEnabled().
        if (options.audioEnabled()) {
            AudioSource audioSource = factory.createAudioSource(audioConstraints);
            AudioTrack audioTrack = factory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), audioSource);
            localTrack.setAudioTrack(audioTrack);
            localTrack.setAudioSource(audioSource);
            localMediaStream.addTrack(audioTrack);
        }

        if (localTrack.videoEnabled()) {
            VideoCapturer videoCapturer = CallPeerConnection.createVideoCapturer(context);
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);
            VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
            // Capture defaults to 800x480 at 30 fps, and both sizes are replaced only when options
            // supply VideoDimensions; dimensions of 1280x720, for example, give startCapture(1280,
            // 720, 30).
            int width = 800;
            int height = 480;
            if (options.getVideoDimensions() != null) {
                width = options.getVideoDimensions().width;
                height = options.getVideoDimensions().height;
            }
            // The capturer has to be initialized with the texture helper and the source's capturer
            // observer before startCapture.
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(width, height, 30);
            // The helper is stored on the track, since nothing in this method keeps a reference to
            // it.
            localTrack.surfaceTextureHelper = surfaceTextureHelper;

            VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
            localTrack.setVideoTrack(videoTrack);
            localTrack.setVideoSource(videoSource);
            localTrack.setVideoCapturer(videoCapturer);
            localMediaStream.addTrack(videoTrack);
        }
    }

    /**
     * Follows the video path of addLocalTracks, but with a caller-supplied screen capturer and
     * required dimensions and with no audio track; null dimensions throw NullPointerException
     * after the capturer has been initialized.
     */
    public void addScreenTrack(Context context, MilatroVideoTrack localTrack, VideoDimensions dimensions, ScreenCapturerAndroid screenCapturer) {

        // We try to create LocalMediaStream
        MediaStream localMediaStream = factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        localTrack.setMediaStream(localMediaStream);
        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureScreenThread", eglBaseContext);
        VideoSource videoSource = factory.createVideoSource(screenCapturer.isScreencast());
        screenCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        screenCapturer.startCapture(dimensions.width, dimensions.height, 30);
        localTrack.surfaceTextureHelper = surfaceTextureHelper;

        VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
        localTrack.setVideoTrack(videoTrack);
        localTrack.setVideoSource(videoSource);
        localTrack.setVideoCapturer(screenCapturer);
        localMediaStream.addTrack(videoTrack);
    }

    /**
     * Synchronized on the same monitor as dispose, so a connection is not created while dispose is
     * tearing the factory down.
     */
    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer localPeerConnectionObserver) {
        return factory.createPeerConnection(rtcConfig, localPeerConnectionObserver);
    }

    public synchronized void dispose() {
        if( factory!= null){
            factory.dispose();
            factory = null;
        }
        if (eglBase!= null){
            eglBase.release();
            eglBase = null;
        }
        eglBaseContext = null;
        // Clearing the instance makes the next getInstance run the full initialization again.
        instance = null;

    }

    public void attachRenderer(VideoTrack videoTrack,SurfaceViewRenderer surfaceViewRenderer, boolean needAttach, MilatroVideo.ScalingType scalingType){
        // Releasing first lets a renderer that was already initialized be initialized again, since
        // init is called unconditionally right after.
        surfaceViewRenderer.release();
        surfaceViewRenderer.setEnableHardwareScaler(true);
        surfaceViewRenderer.init(eglBaseContext, null);

        // Maps ScalingType to the renderer's scaling type of the same name.
        switch (scalingType){
            case SCALE_ASPECT_FIT:
                surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCALE_ASPECT_FILL:
                surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case SCALE_ASPECT_BALANCED:
                surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }

        // Places this surface above other media surfaces when set
        surfaceViewRenderer.setZOrderMediaOverlay(needAttach);

        // The renderer receives frames only once it is a sink of the track, so this step comes
        // after init.
        videoTrack.addSink(surfaceViewRenderer);
    }

    /**
     * Sets up a TextureViewRenderer the same way attachRenderer sets up a surface renderer,
     * without the z-order overlay setting.
     */
    public void attachTextureRenderer(VideoTrack videoTrack, TextureViewRenderer textureViewRenderer, MilatroVideo.ScalingType scalingType){
        textureViewRenderer.release();
        textureViewRenderer.setEnableHardwareScaler(true);
        textureViewRenderer.init(eglBaseContext, null);

        switch (scalingType){
            case SCALE_ASPECT_FIT:
                textureViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCALE_ASPECT_FILL:
                textureViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case SCALE_ASPECT_BALANCED:
                textureViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }

        videoTrack.addSink(textureViewRenderer);
    }
}
