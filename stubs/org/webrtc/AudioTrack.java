/* Stand-in for the WebRTC Android library: an audio track (id and enabled flag only). */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
