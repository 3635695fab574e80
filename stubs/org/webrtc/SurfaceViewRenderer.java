/* Stand-in for the WebRTC Android library: a SurfaceView that video tracks draw into; keeps its settings. */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    private boolean mirror;
    private boolean hardwareScaler;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores both arguments and only sets a flag, unlike WebRTC, which sets up EGL
     * rendering with them.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }
}
