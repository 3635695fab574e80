/* Stand-in for the WebRTC Android library: holds the capture format type a camera offers. */
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public final int width;
        public final int height;
        public final int framerate;

        public CaptureFormat(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }
    }

    private CameraEnumerationAndroid() {
    }
}
