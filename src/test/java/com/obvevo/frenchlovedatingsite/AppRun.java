/*
 * Base for the Robolectric tests and StartApp. Before each test it starts or empties the shared
 * StandInServer. It signs a user in by writing the preferences the app reads, launches activities,
 * follows the intent an activity recorded, switches MainActivity's tabs, and types and clicks. Ion
 * delivers answers on the main looper, so a check after a click that sends a request only sees the
 * result after waitFor has run that looper.
 */
package com.obvevo.frenchlovedatingsite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

// What the tests and the start share: the stand-in server, a signed-in user and the wait for answers.
public abstract class AppRun {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    // Ion answers on the main looper: run it until the condition holds
    protected static void waitFor(BooleanSupplier condition) {
        // After 15 seconds the loop fails the assertion instead of hanging the build.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the tasks queued on the main looper, including Ion's callbacks. The 10
            // ms sleep gives the network threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds runs anything posted along with the answer. With
        // waitFor(() -> true), as StartApp uses it, this is the only idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a user known to the server, signed in on this device as the app's sign in leaves it
    protected StandInServer.User signedIn(String username) {
        StandInServer.User u = server.signUp(username, "secret", username + "@mail.example");
        // The server's byToken finds the user by this value, so the simple_token preference stored
        // below works without a real sign-in.
        u.simpleToken = "simple-" + username;
        // clear drops preferences left by an earlier sign-in. commit writes synchronously, so the
        // values are there before any activity reads them.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear();
        prefs.putString("username", username).putString("melon_token", u.melonToken).putString("simple_token", u.simpleToken).commit();
        return u;
    }

    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the views exist and the
        // first requests have started when it returns.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    // the activity that the app started last, built from the recorded intent
    protected static Activity next(Activity from) {
        // This takes the recorded intent off Robolectric's list, so a second call sees the next
        // intent or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        try {
            // The class comes from the intent's component, so only explicit intents can be
            // followed.
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // MainActivity's section at that tab, as the action bar shows it
    protected static View section(MainActivity activity, int tab) {
        // The idle runs anything the tab change posted, so the fragment in R.id.container is the
        // new one when it is looked up.
        activity.getSupportActionBar().setSelectedNavigationItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        // performClick returns false when the view has no click listener, so a button without one
        // fails the test.
        assertTrue(root.findViewById(id).performClick());
    }
}
