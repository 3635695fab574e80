/* Stand-in for the WebRTC Android library: the default video decoder factory (no codecs on the JVM). */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
