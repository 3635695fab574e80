/* Stand-in for the WebRTC Android library: a camera capturer; it only records its device and capture state. */
package org.webrtc;

import android.content.Context;

/**
 * Opens no camera: starting capture only stores the size, and the observer never receives frames.
 */
public class CameraVideoCapturer implements VideoCapturer {
    public interface CameraEventsHandler {
    }

    private final String deviceName;
    private CapturerObserver observer;
    private boolean capturing;
    private int captureWidth;
    private int captureHeight;

    CameraVideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        captureWidth = width;
        captureHeight = height;
        capturing = true;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void dispose() {
        capturing = false;
    }
}
