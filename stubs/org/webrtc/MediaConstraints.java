/* Stand-in for the WebRTC Android library: key/value constraints passed when creating media or offers. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key;
        public final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Unlike the library, there is no mandatory list.
     */
    public final List<KeyValuePair> optional = new ArrayList<KeyValuePair>();
}
