/*
 * Checks MainActivity's profile lists against StandInServer: the latest profiles with paging, the
 * search tab with its filters and username search, and the favorites, favorited-me and
 * notifications tabs. Each test fills the server through user, signs one user in and launches
 * MainActivity. It then waits for an adapter to reach a count, reads the ResultProfile rows and
 * checks that tapping a row starts ShowProfileActivity for that username.
 */
package com.obvevo.frenchlovedatingsite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppRun {

    /**
     * The place is stored as the server keeps it, a code such as 75, which the server's answers
     * turn into a name such as Paris.
     */
    private StandInServer.User user(String name, String gender, String place, String birthDate) {
        StandInServer.User u = server.signUp(name, "pw", name + "@mail.example");
        u.profile.put("gender", gender);
        u.profile.put("place", place);
        u.profile.put("birth_date", birthDate);
        u.profile.put("bio", "I am " + name);
        return u;
    }

    private static String username(ListAdapter adapter, int position) {
        // The list adapters hold ResultProfile items. A ClassCastException here means a list shows
        // something else.
        return ((ResultProfile) adapter.getItem(position)).Username;
    }

    // the tapped row's profile opens
    private static void tapOpens(Activity main, ListView list, int position) {
        // performItemClick goes through the list's OnItemClickListener, as a tap would.
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(username(list.getAdapter(), position), intent.getStringExtra("username"));
    }

    @Test
    public void latestListsTheNewestFirstAndShowMoreAddsTheRest() {
        // emma signs up first, and the server lists the newest sign-ups first, so she comes last.
        signedIn("emma");
        for (int i = 0; i < 12; i++) {
            user("user" + i, "f", "75", "1990-01-01");
        }
        MainActivity main = launch(MainActivity.class, null);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Twelve users plus emma make 13, but a page holds 10, newest first, so user11 leads.
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("user11", username(list.getAdapter(), 0));

        click(main.findViewById(R.id.container), R.id.buttonShowMore);
        // Show more asks from offset 10 and appends the last 3. Positions 10, 11 and 12 then hold
        // user1, user0 and emma, which leaves user2 at position 9.
        waitFor(() -> list.getAdapter().getCount() == 13);
        assertEquals("user2", username(list.getAdapter(), 9));
        assertEquals("emma", username(list.getAdapter(), 12));

        View row = list.getAdapter().getView(0, null, list);
        // The description joins Helper's age with the place name that the server made from code
        // 75.
        assertEquals(Helper.BirthDateToAge("1990-01-01") + ", Paris", ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());
        assertEquals("I am user11", ((TextView) row.findViewById(R.id.textViewBio)).getText().toString());
        tapOpens(main, list, 1);
    }

    @Test
    public void searchFiltersPagesAndFindsByPartOfAName() {
        signedIn("emma");
        // Only these eleven pass the place, gender and age filters: older is born too early, marc
        // is male and lyon has place 69.
        for (int i = 0; i < 11; i++) {
            user("paris" + i, "f", "75", "2000-06-01");
        }
        user("older", "f", "75", "1970-06-01");
        user("marc", "m", "75", "2000-06-01");
        user("lyon", "f", "69", "2000-06-01");
        MainActivity main = launch(MainActivity.class, null);
        View search = section(main, 1);
        Spinner places = (Spinner) search.findViewById(R.id.spinnerPlace);
        // The spinner is filled from get_places. Its 6 entries are the server's 5 places plus one
        // more, so index 1 is the first place, 75.
        waitFor(() -> places.getCount() == 6);
        places.setSelection(1);
        search.findViewById(R.id.radioFemale).performClick();
        type(main, R.id.editTextAgeStart, "18");
        type(main, R.id.editTextAgeEnd, "40");

        ListView list = (ListView) search.findViewById(R.id.listView);
        // The second search must still show 10, so a search replaces the list instead of appending
        // to it.
        for (int i = 0; i < 2; i++) {
            click(search, R.id.buttonSearch);
            // The count may already be 10 from the first round, so the wait is on the progress bar
            // going away.
            waitFor(() -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(10, list.getAdapter().getCount());
        }
        click(search, R.id.buttonShowMore);
        // The 11 matches run newest first, paris10 down to paris0, so the second page holds only
        // paris0.
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertEquals("paris0", username(list.getAdapter(), 10));

        // AR matches case-insensitively inside paris0 to paris10 as well as marc, and this search
        // has no page limit. The list becomes those 12, with marc, the newest, first.
        type(main, R.id.editTextUsername, "AR");
        click(search, R.id.buttonSearchUsername);
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("marc", username(list.getAdapter(), 0));
        tapOpens(main, list, 0);
    }

    @Test
    public void favoritesFavoritedMeAndNotifications() {
        // lea and emma sign up before marc, who is signed in. emma gets a simple token so the test
        // can switch to her later.
        user("lea", "f", "75", "1995-01-01");
        StandInServer.User emma = user("emma", "f", "69", "1995-01-01");
        emma.simpleToken = "simple-emma";
        signedIn("marc");
        for (String name : new String[]{"lea", "emma"}) {
            Activity profile = launch(ShowProfileActivity.class, new Intent().putExtra("username", name));
            // Ion counts pending requests with the activity as their group, so zero means every
            // request this screen started has been answered.
            waitFor(() -> Ion.getDefault(profile).getPendingRequestCount(profile) == 0); // is_favorited answered
            click(profile.findViewById(android.R.id.content), R.id.buttonAddToFavorites);
            waitFor(() -> profile.findViewById(R.id.buttonDeleteFromFavorites).getVisibility() == View.VISIBLE);
        }
        MainActivity marc = launch(MainActivity.class, null);
        ListView favorites = (ListView) section(marc, 2).findViewById(R.id.listView);
        // favorite_list keeps the server's sign-up order rather than the order of favoriting, so
        // lea comes before emma.
        waitFor(() -> favorites.getAdapter().getCount() == 2);
        assertEquals("lea", username(favorites.getAdapter(), 0));
        // Position 1 is emma.
        tapOpens(marc, favorites, 1);

        // Replacing the stored token makes the next MainActivity act as emma without signing in.
        // Only marc has favorited her.
        PreferenceManager.getDefaultSharedPreferences(marc).edit().putString("simple_token", "simple-emma").commit();
        MainActivity main = launch(MainActivity.class, null);
        ListView favoritedMe = (ListView) section(main, 3).findViewById(R.id.listView);
        waitFor(() -> favoritedMe.getAdapter().getCount() == 1);
        assertEquals("marc", username(favoritedMe.getAdapter(), 0));

        ListView notifications = (ListView) section(main, 4).findViewById(R.id.listView);
        waitFor(() -> notifications.getAdapter().getCount() == 1);
        View row = notifications.getAdapter().getView(0, null, notifications);
        // favorite_add gave emma this notification when marc added her. His adding lea went to
        // lea's list, not this one.
        assertEquals("marc added you to favorites", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }
}
