/*
 * Checks chat end to end. The other user is a plain AndroidAsync WebSocket on StandInServer's
 * /chatsocket. This device signs in, starts WSService from the intent MainActivity recorded, and
 * talks through ConversationActivity or local broadcasts. Strings the other socket receives
 * collect in otherDeviceGot, and each test waits on that list, an adapter or a broadcast list to
 * fill.
 */
package com.obvevo.frenchlovedatingsite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppRun {
    /**
     * Copy-on-write, because the socket callback adds from AndroidAsync's thread while the test
     * thread reads.
     */
    private final List<String> otherDeviceGot = new CopyOnWriteArrayList<>();

    // another user's device on the chat socket
    private WebSocket otherDevice(String username) throws Exception {
        // The socket connects with the melon token, and the server closes sockets whose token it
        // does not know.
        String token = server.signUp(username, "pw", username + "@mail.example").melonToken;
        // Blocks up to 10 seconds for the handshake. A timeout throws and fails the test.
        WebSocket ws = AsyncHttpClient.getDefaultInstance().websocket(SimpleConstants.MELON_WS_URL + "?token=" + token, null, null).get(10, TimeUnit.SECONDS);
        ws.setStringCallback(otherDeviceGot::add);
        return ws;
    }

    // this device signed in, with the WSService that MainActivity starts
    private MainActivity signedInWithChat(String username) {
        signedIn(username);
        MainActivity main = launch(MainActivity.class, null);
        // Robolectric records started services but does not run them, so the service is built here
        // from the recorded intent. The 0 and 1 are the flags and the start id.
        Robolectric.buildService(WSService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // The test expects two sockets under the user's name once WSService has connected.
        // connections also counts a room of that name, and none exists here.
        waitFor(() -> server.connections(username) == 2);
        return main;
    }

    @Test
    public void aMessageGoesOutAndTheReplyIsStoredAndShown() throws Exception {
        WebSocket lea = otherDevice("lea");
        signedInWithChat("emma");

        Activity profile = launch(ShowProfileActivity.class, new Intent().putExtra("username", "lea"));
        click(profile.findViewById(android.R.id.content), R.id.buttonSendMessage);
        // This launches ConversationActivity from the intent the profile's send button started.
        Activity conversation = next(profile);
        type(conversation, R.id.editTextMessage, "Bonjour Lea");
        click(conversation.findViewById(android.R.id.content), R.id.buttonSend);
        waitFor(() -> !otherDeviceGot.isEmpty());
        // The server builds the relayed message itself, so "from" names the owner of the sending
        // socket.
        JSONObject got = new JSONObject(otherDeviceGot.get(0));
        assertEquals("emma", got.getString("from"));
        assertEquals("Bonjour Lea", got.getString("text"));

        // A message without "room" goes to every socket of the user named in "to".
        lea.send(new JSONObject().put("to", "emma").put("text", "Salut Emma").toString());
        ListAdapter shown = ((ListView) conversation.findViewById(R.id.listView)).getAdapter();
        // The conversation lists the sent line and the reply, each as "from: text".
        waitFor(() -> shown.getCount() == 2);
        assertEquals("emma: Bonjour Lea", shown.getItem(0));
        assertEquals("lea: Salut Emma", shown.getItem(1));

        Activity reopened = launch(ConversationActivity.class, new Intent().putExtra("talking_to", "lea"));
        // This is read with no waitFor, so the stored conversation is loaded while the new
        // activity is created.
        assertEquals(2, ((ListView) reopened.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void roomMessagesAreRelayedBothWays() throws Exception {
        WebSocket lea = otherDevice("lea");
        // lea joins the room before emma starts, so the count below waits for one of emma's
        // sockets to join as well.
        lea.send(new JSONObject().put("join", SimpleConstants.CAYIR_ROOM).toString());
        signedInWithChat("emma");
        waitFor(() -> server.connections(SimpleConstants.CAYIR_ROOM) == 2);

        List<String> shown = new CopyOnWriteArrayList<>();
        // WSService passes room messages to the app as local broadcasts with a "message" extra,
        // and takes outgoing ones the same way.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT));
        // The server sends room messages to every member except the sender, so only emma's side
        // gets this one.
        lea.send(new JSONObject().put("room", SimpleConstants.CAYIR_ROOM).put("text", "Hi all").toString());
        waitFor(() -> !shown.isEmpty());
        assertEquals("lea", new JSONObject(shown.get(0)).getString("from"));
        assertEquals("Hi all", new JSONObject(shown.get(0)).getString("text"));

        String mine = new JSONObject().put("room", SimpleConstants.CAYIR_ROOM).put("text", "Coucou").toString();
        // The message is sent through the to-server broadcast, as the app's screens send it.
        broadcasts.sendBroadcast(new Intent(SimpleConstants.CAYIR_MESSAGE_TO_SERVER).putExtra("message", mine));
        waitFor(() -> !otherDeviceGot.isEmpty());
        // "from" is emma because the server names the socket's owner, whatever the sent JSON
        // holds.
        assertEquals("emma", new JSONObject(otherDeviceGot.get(0)).getString("from"));
        assertEquals("Coucou", new JSONObject(otherDeviceGot.get(0)).getString("text"));
    }
}
