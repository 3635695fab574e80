/* Stand-in for the WebRTC Android library: the texture helper a capturer draws camera frames into, on its own thread. */
package org.webrtc;

import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
    }

    /**
     * sharedContext is ignored here; the real helper builds its EGL context from it.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    public void dispose() {
        thread.quit();
    }
}
