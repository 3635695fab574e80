/*
 * Routes named events that carry a JSONObject payload to listeners registered under the same key,
 * through one shared instance. Listeners are added with on and are run in registration order by
 * emit. Both methods lock the instance, so registering and dispatching never overlap.
 */
package com.renrevex.lovemix;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class EventBus {
    private static final String TAG = "Lovemix";
    private HashMap<String, ArrayList<EventBusListener>> listeners = new HashMap<String, ArrayList<EventBusListener>>();
    private static EventBus instance = null;

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /**
     * Runs each listener on the caller's thread while holding the lock. An unknown key only logs
     * and returns.
     */
    public synchronized void emit(String eventKey, JSONObject data) {
        ArrayList<EventBusListener> listeners = this.listeners.get(eventKey);
        if (listeners == null) {
            Log.v(TAG, "no listeners for event " + eventKey);
            return;
        }
        for (EventBusListener listener : listeners) {
            listener.execute(data);
        }
    }

    /**
     * The list for a key is created on first registration. Adding the same listener twice makes it
     * run twice on each emit.
     */
    public synchronized void on(String eventKey, EventBusListener listener) {
        ArrayList<EventBusListener> listeners = this.listeners.get(eventKey);
        if (listeners == null) {
            listeners = new ArrayList<EventBusListener>();
            listeners.add(listener);
            this.listeners.put(eventKey, listeners);
        } else {
            listeners.add(listener);
        }
    }
}
