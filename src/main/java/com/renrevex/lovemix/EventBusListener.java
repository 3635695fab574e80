/*
 * Callback that EventBus.emit runs with the event's JSON payload.
 */
package com.renrevex.lovemix;

import org.json.JSONObject;

public interface EventBusListener {
    public void execute(JSONObject data);
}
