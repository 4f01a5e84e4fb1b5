/*
 * Joins the chat socket room SimpleConstants.CAYIR_ROOM as soon as the connection opens. Outgoing
 * messages arrive as CAYIR_MESSAGE_TO_SERVER broadcasts, and incoming room messages go back out
 * under CAYIR_MESSAGE_TO_CLIENT.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

// the room CAYIR_ROOM on the chat socket, relayed both ways without a table
public class CayirClientWrapper extends ChatClientWrapper {

    public CayirClientWrapper(Context context) {
        super(context, SimpleConstants.CAYIR_MESSAGE_TO_SERVER);
    }

    @Override
    protected void onConnected(WebSocket webSocket) {
        try {
            webSocket.send(new JSONObject().put("join", SimpleConstants.CAYIR_ROOM).toString());
        } catch (JSONException e) {
            Log.d("cayir", "join", e);
        }
    }

    @Override
    protected void onMessage(JSONObject message) {
        // Messages without a "room" key are dropped here; MelonClientWrapper keeps exactly those.
        if (message.has("room")) {
            sendToClient(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT, message);
        }
    }
}
