/* Stand-in for the WebRTC Android library: makes video encoders. */
package org.webrtc;

public interface VideoEncoderFactory {
}
