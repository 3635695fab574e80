/* Stand-in for the WebRTC Android library: something that captures video frames for a video source. */
package org.webrtc;

import android.content.Context;

/**
 * Lacks stopCapture and changeCaptureFormat, which the real interface declares.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    boolean isScreencast();

    void dispose();
}
