/*
 * Bridges one websocket per subclass to local broadcasts in both directions. The constructor
 * registers a receiver that sends the "message" extra of each toServerAction broadcast as raw text
 * once a socket exists. onStart connects with the stored token. When the connection completes, the
 * socket is stored, incoming strings are parsed on the main thread and handed to onMessage, and
 * onConnected lets a subclass send a first frame. Subclasses send results back out through
 * sendToClient.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

// The chat socket that MelonClientWrapper and CayirClientWrapper share: it signs in with the user's
// melon_token, sends the "message" of each toServerAction broadcast and hands what arrives to onMessage.
public abstract class ChatClientWrapper {
    protected final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the connect callback writes it on the library's thread while the receiver
     * and onStart read it; it stays null until the first connection succeeds.
     */
    private volatile WebSocket mWebSocket;
    /**
     * Keeps a second connection from starting while one is pending; it is cleared in the callback
     * on both failure and success.
     */
    private volatile boolean mConnecting;

    ChatClientWrapper(Context context, String toServerAction) {
        mContext = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A broadcast that arrives before any socket is open is dropped, not queued.
                if (mWebSocket != null) {
                    mWebSocket.send(intent.getStringExtra("message"));
                }
            }
        }, new IntentFilter(toServerAction));
    }

    public void onStart() {
        String token = PreferenceManager.getDefaultSharedPreferences(mContext).getString("melon_token", "");
        // Calling onStart repeatedly is harmless: it does nothing while connecting, while the
        // socket is open, or when melon_token is missing or empty. After the socket closes, the
        // next call reconnects.
        if (mConnecting || TextUtils.isEmpty(token) || (mWebSocket != null && mWebSocket.isOpen())) {
            return;
        }
        mConnecting = true;
        // The token is encoded because it goes into the query string; the namespace constant is
        // appended as is.
        String url = SimpleConstants.MELON_WS_URL + "?token=" + Uri.encode(token) + "&namespace=" + SimpleConstants.MELON_NAMESPACE;
        AsyncHttpClient.getDefaultInstance().websocket(url, null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                // Cleared before the error check so that a failed attempt lets the next onStart
                // retry.
                mConnecting = false;
                if (ex != null) {
                    Log.d("chatsocket", "connection failed", ex);
                    return;
                }
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(final String s) {
                        // Posted to the main looper so that onMessage always runs on the main
                        // thread, in arrival order; text that isn't JSON is logged and skipped.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onMessage(new JSONObject(s));
                                } catch (JSONException e) {
                                    Log.d("chatsocket", "unreadable message", e);
                                }
                            }
                        });
                    }
                });
                // Stored before onConnected so that broadcasts sent during or after the join are
                // forwarded.
                mWebSocket = webSocket;
                onConnected(webSocket);
            }
        });
    }

    /**
     * Empty by default; CayirClientWrapper overrides it to join its room.
     */
    protected void onConnected(WebSocket webSocket) {
    }

    protected abstract void onMessage(JSONObject message);

    /**
     * Uses the same "message" string extra that the constructor's receiver and
     * ConversationActivity use.
     */
    protected void sendToClient(String action, JSONObject message) {
        Intent intent = new Intent(action);
        intent.putExtra("message", message.toString());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
