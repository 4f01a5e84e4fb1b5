/*
 * Shows and sends one to one messages with the user named by the "talking_to" extra. Sent text is
 * saved to the local table first, then broadcast as JSON on MELON_MESSAGE_TO_SERVER for
 * MelonClientWrapper's socket. The list is always rebuilt from the database: after each send, and
 * whenever a MELON_MESSAGE_TO_CLIENT broadcast arrives, which MelonClientWrapper sends after
 * storing an incoming message.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class ConversationActivity extends ActionBarActivity {
    /**
     * The peer's username, used both as the title and as the conversation key in queries.
     */
    private String talking_to;
    private SimpleSqliteHelper mSimpleSqliteHelper;
    private ArrayAdapter<String> mAdapter;

    /**
     * The broadcast's contents are ignored: the stored message is already in the table, so
     * rereading the table is enough, whoever the message came from.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        talking_to = getIntent().getStringExtra("talking_to");
        setTitle(talking_to);
        mSimpleSqliteHelper = new SimpleSqliteHelper(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);
        final EditText messageEditText = (EditText) findViewById(R.id.editTextMessage);
        // Read once at creation and saved as the sender of this user's messages.
        final String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        ((AnalyticsApplication) getApplication()).sendAnalytics("/conversation/" + talking_to);

        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // One UUID goes into both the saved row and the JSON sent, so both copies carry
                // the same id.
                String uuid = UUID.randomUUID().toString();
                // The message is saved before the broadcast, so it appears locally even when no
                // socket is open and the broadcast is dropped.
                mSimpleSqliteHelper.saveMessage(username, talking_to, text, uuid, System.currentTimeMillis() / 1000);
                try {
                    JSONObject message = new JSONObject().put("to", talking_to).put("text", text).put("uuid", uuid);
                    Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_SERVER);
                    intent.putExtra("message", message.toString());
                    LocalBroadcastManager.getInstance(ConversationActivity.this).sendBroadcast(intent);
                } catch (JSONException e) {
                    Log.d("conversation", "send", e);
                }
                messageEditText.setText("");
                loadMessages();
            }
        });

        // Registered in onCreate and removed in onDestroy, so the list keeps updating while the
        // activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_CLIENT));
        loadMessages();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void loadMessages() {
        mAdapter.clear();
        // Rows are ordered by unix time, then by row id, so two messages saved in the same second
        // keep their insert order.
        Cursor cursor = mSimpleSqliteHelper.getReadableDatabase().query(SimpleSqliteHelper.TABLE_MESSAGES,
                new String[]{SimpleSqliteHelper.MESSAGE_FROM_USER, SimpleSqliteHelper.MESSAGE_TEXT},
                SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + "=?", new String[]{talking_to}, null, null,
                SimpleSqliteHelper.MESSAGE_UNIX_TIME + ", " + SimpleSqliteHelper.MESSAGE_ID);
        while (cursor.moveToNext()) {
            // Each row shows as "sender: text".
            mAdapter.add(cursor.getString(0) + ": " + cursor.getString(1));
        }
        cursor.close();
    }
}
