/*
 * Handles one to one messages on the chat socket. Outgoing ones come from MELON_MESSAGE_TO_SERVER
 * broadcasts; incoming ones without "room" are stored, then rebroadcast.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.Context;

import org.json.JSONObject;

// one to one messages: each that arrives is stored, then shown through MELON_MESSAGE_TO_CLIENT
public class MelonClientWrapper extends ChatClientWrapper {
    private final SimpleSqliteHelper mSimpleSqliteHelper;

    public MelonClientWrapper(Context context) {
        super(context, SimpleConstants.MELON_MESSAGE_TO_SERVER);
        mSimpleSqliteHelper = new SimpleSqliteHelper(context);
    }

    @Override
    protected void onMessage(JSONObject message) {
        if (message.has("room")) {
            return;
        }
        String from = message.optString("from");
        // The sender is saved as both author and conversation partner, so the message files under
        // the sender's conversation; missing fields become "" or 0.
        mSimpleSqliteHelper.saveMessage(from, from, message.optString("text"), message.optString("uuid"), message.optLong("unix_time"));
        sendToClient(SimpleConstants.MELON_MESSAGE_TO_CLIENT, message);
    }
}
