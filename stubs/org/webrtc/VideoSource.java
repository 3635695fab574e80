/* Stand-in for the WebRTC Android library: a video source that hands its frame observer to a capturer. */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        // No native resources to free.
    }
}
