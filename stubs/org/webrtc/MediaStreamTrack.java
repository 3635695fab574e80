/* Stand-in for the WebRTC Android library: the id and enabled flag shared by audio and video tracks. */
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The flag is stored but, unlike the library, cannot be read back.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
