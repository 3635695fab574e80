/* Stand-in for the WebRTC Android library: makes video decoders. */
package org.webrtc;

public interface VideoDecoderFactory {
}
