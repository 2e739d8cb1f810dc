// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the capture thread (named as asked) on which capturer events are delivered. The thread
 * starts with the first task and ends at dispose.
 */
public class SurfaceTextureHelper {
    private final ExecutorService thread;
    public volatile boolean disposed;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, threadName);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * The sharedContext argument is ignored here, while WebRTC's helper creates an EGL context
     * shared with it.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    void post(Runnable task) {
        thread.execute(task);
    }

    public void dispose() {
        disposed = true;
        thread.shutdown();
    }
}
