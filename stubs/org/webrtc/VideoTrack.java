/* Stand-in for the WebRTC Android library: a video track that keeps the sinks it should draw into. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<VideoSink>();

    VideoTrack(String id) {
        super(id);
    }

    /**
     * A null sink is stored here; the real track throws instead.
     */
    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }
}
