/* Stand-in for the WebRTC Android library: an RTP receiver (no behaviour). */
package org.webrtc;

public class RtpReceiver {
}
