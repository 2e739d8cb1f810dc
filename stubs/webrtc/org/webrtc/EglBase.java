// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

/**
 * An EGL context holder. The context is a plain object shared by codecs and renderers.
 */
public interface EglBase {
    interface Context {
    }

    /**
     * No EGL context is made and release does nothing, unlike WebRTC, which sets up a real EGL
     * display and context.
     */
    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
