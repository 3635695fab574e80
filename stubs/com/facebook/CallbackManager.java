// Stand-in for the Facebook SDK sign-in: routes activity results to registered handlers.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** Returns true when the request code belongs to a registered handler. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** What the factory makes: one handler per request code. */
    final class Impl implements CallbackManager {
        private final Map<Integer, CallbackManager> handlers = new HashMap<>();

        public void register(int requestCode, CallbackManager handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            CallbackManager handler = handlers.get(requestCode);
            return handler != null && handler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
