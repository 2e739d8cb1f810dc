// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

/**
 * Video decoders; nothing is decoded here.
 */
public class DefaultVideoDecoderFactory {
    /**
     * The context is ignored here; WebRTC uses it for hardware decoders.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
