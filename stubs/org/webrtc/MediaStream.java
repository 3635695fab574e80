/* Stand-in for the WebRTC Android library: a named group of audio and video tracks. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
    public final List<VideoTrack> videoTracks = new ArrayList<VideoTrack>();
    private final String id;

    public MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return !audioTracks.contains(track) && audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return !videoTracks.contains(track) && videoTracks.add(track);
    }

    public String getId() {
        return id;
    }
}
