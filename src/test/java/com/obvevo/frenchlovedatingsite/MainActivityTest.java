/*
 * Checks the sign-in screen that MainActivity shows when no token is stored: sign-up, log-in, a
 * taken username, and logout from the last tab. submit fills the form on a fresh MainActivity,
 * clicks a button and waits for the progress bar to go. next then follows the MainActivity that a
 * success starts, which shows tabs.
 */
package com.obvevo.frenchlovedatingsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppRun {
    /**
     * JUnit builds a new instance for each test, so this reads the preferences of that test's
     * application.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private MainActivity submit(int button, String username, String password) {
        MainActivity activity = launch(MainActivity.class, null);
        type(activity, R.id.editTextUsername, username);
        type(activity, R.id.editTextPassword, password);
        type(activity, R.id.editTextEmail, username + "@mail.example");
        click(activity.findViewById(android.R.id.content), button);
        // The bar goes away on success and on failure alike, so each caller checks the outcome
        // itself.
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void signUpLandsOnTheSectionsAndReportsLastSeen() {
        // Success starts a new MainActivity, which finds the stored token and shows the sections
        // instead of the form.
        MainActivity main = (MainActivity) next(submit(R.id.buttonSignup, "chloe", "pw1"));

        ActionBar actionBar = main.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        // The other tests select tabs 1 to 6 as search, favorites, favorited me, notifications, my
        // profile and settings.
        assertEquals(7, actionBar.getTabCount());
        assertEquals("chloe", prefs.getString("username", ""));
        assertEquals(WSService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        StandInServer.User chloe = server.users.get("chloe");
        assertEquals("pw1", chloe.password);
        // The last-seen time and the GCM id come from separate later calls, update_last_seen and
        // update_gcm_id_with_namespace, so the test waits for both.
        waitFor(() -> chloe.lastSeen != null && chloe.gcmRegIds.containsKey("simple_france"));
        // The GCM stub joins the package name and the sender ids, so the expected id follows from
        // them. The app sends it both in the profile and under the simple_france namespace.
        String regId = "com.obvevo.frenchlovedatingsite:GCM_SENDER_ID_1,GCM_SENDER_ID_2,GCM_SENDER_ID_3";
        assertEquals(regId, chloe.profile.get("gcm_reg_id"));
        assertEquals(regId, chloe.gcmRegIds.get("simple_france"));
    }

    @Test
    public void logInWithTheRightPasswordOnly() {
        server.signUp("anna", "pw", "anna@mail.example");

        MainActivity activity = submit(R.id.buttonLogin, "anna", "wrong");
        // A wrong password gets wrong_username_or_password from the server. The app shows this
        // toast, starts no screen and stores no token.
        assertEquals("Error, check your username or password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", prefs.getString("simple_token", ""));

        MainActivity main = (MainActivity) next(submit(R.id.buttonLogin, "anna", "pw"));
        // The stored token is the simple token made by melon_signin, not the melon token returned
        // by get_user_token.
        assertEquals(server.users.get("anna").simpleToken, prefs.getString("simple_token", ""));
        assertEquals(7, main.getSupportActionBar().getTabCount());
    }

    @Test
    public void aTakenUsernameIsRefused() {
        server.signUp("anna", "pw", "anna@mail.example");
        MainActivity activity = submit(R.id.buttonSignup, "anna", "other");
        // create_user refuses a name that is taken. The password staying pw shows that the account
        // was left unchanged.
        assertEquals("Username Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("pw", server.users.get("anna").password);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logoutShowsTheSignInAgain() {
        signedIn("bob");
        MainActivity main = launch(MainActivity.class, null);
        // Tab 6 is settings, and its R.id.button logs out.
        click(section(main, 6), R.id.button);

        assertEquals("", prefs.getString("simple_token", ""));
        // The screen started after logout finds an empty token, so it shows the form again.
        assertNotNull(next(main).findViewById(R.id.buttonLogin));
    }
}
