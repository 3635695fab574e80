/* Stand-in for the WebRTC Android library: a microphone audio source (holds nothing on the JVM). */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
        // No native resources to free.
    }
}
