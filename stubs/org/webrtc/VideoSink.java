/* Stand-in for the WebRTC Android library: something video frames can be drawn into. */
package org.webrtc;

/**
 * Declares no onFrame, unlike the real interface.
 */
public interface VideoSink {
}
