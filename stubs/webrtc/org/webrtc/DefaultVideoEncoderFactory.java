// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

/**
 * Video encoders; the H.264 High Profile flag decides whether offers list that codec.
 */
public class DefaultVideoEncoderFactory {
    final boolean enableH264HighProfile;

    /**
     * The context and the Intel VP8 flag are ignored here.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
