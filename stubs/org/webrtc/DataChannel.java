/* Stand-in for the WebRTC Android library: a data channel (no behaviour). */
package org.webrtc;

public class DataChannel {
}
