/* Stand-in for the WebRTC Android library: renderer scaling modes and the renderer event callback type. */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /**
     * Empty here; the real interface declares first-frame and resolution-change callbacks.
     */
    public interface RendererEvents {
    }

    private RendererCommon() {
    }
}
