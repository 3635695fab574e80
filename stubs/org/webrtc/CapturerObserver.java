/* Stand-in for the WebRTC Android library: receives frames from a capturer (no callbacks are needed here). */
package org.webrtc;

/**
 * Empty here; the library's interface declares capture start, stop and frame callbacks.
 */
public interface CapturerObserver {
}
