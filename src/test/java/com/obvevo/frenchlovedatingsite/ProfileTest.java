/*
 * Checks the profile screens against StandInServer: the age helper, the signed-in user's profile
 * tab with its update form and photo upload, another user's profile with favorites, big picture
 * and report, feedback from settings, and how screens react to refused requests or a dead network.
 * Most steps end with waitFor on a screen finishing or a text appearing, because answers arrive
 * through Ion on the main looper.
 */
package com.obvevo.frenchlovedatingsite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppRun {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Ion fetches a picture when its drawable is first drawn
    private static int drawnWidth(ImageView imageView) {
        // Drawing into a throwaway 120 by 120 bitmap starts the load. The width then equals 20
        // only once the uploaded picture is in place.
        imageView.draw(new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
        return imageView.getDrawable().getIntrinsicWidth();
    }

    private static String yearsAgo(int years, int days) {
        // The date is based on today, so the expected ages hold whenever the test runs.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        // Adding days after subtracting years moves the birthday ahead. For example, 29 years ago
        // plus one day is one day short of 29, which gives 28.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    @Test
    public void ageCountsWholeYearsOnly() {
        assertEquals("29", Helper.BirthDateToAge(yearsAgo(29, 0)));
        assertEquals("28", Helper.BirthDateToAge(yearsAgo(29, 1)));
        // A date that cannot be parsed gives an empty string rather than an exception.
        assertEquals("", Helper.BirthDateToAge("not a date"));
    }

    @Test
    public void myProfileIsShownUpdatedAndGetsAPhoto() throws Exception {
        // The bio is set on the server after sign-in, so the profile tab can only show it by
        // fetching it.
        signedIn("emma").profile.put("bio", "Hello");
        MainActivity main = launch(MainActivity.class, null);
        View profile = section(main, 5);
        waitFor(() -> text(profile, R.id.textViewBio).equals("Hello"));

        click(profile, R.id.buttonUpdate);
        Activity update = next(main);
        Spinner places = (Spinner) update.findViewById(R.id.spinnerPlace);
        // Five server places plus one more entry, so index 1 is code 75.
        waitFor(() -> places.getCount() == 6);
        places.setSelection(1);
        type(update, R.id.editTextBio, "Bonjour");
        // Born exactly 29 years ago today gives the 29 in the description.
        type(update, R.id.editTextBirthDate, yearsAgo(29, 0));
        update.findViewById(R.id.radioFemale).performClick();
        click(update.findViewById(android.R.id.content), R.id.buttonSave);
        // The form finishes itself once profile_update succeeds.
        waitFor(update::isFinishing);

        // Moving to settings and back rebuilds the profile tab, which then fetches the profile
        // again.
        section(main, 6);
        View again = section(main, 5);
        waitFor(() -> text(again, R.id.textViewBio).equals("Bonjour"));
        // Gender f shows as Female, and the place chosen at index 1 shows as Paris.
        assertEquals("Female, 29, Paris", text(again, R.id.textViewDescription));
        // The server stores only the keys it receives, so the update did not send
        // looking_for_male.
        assertEquals(null, server.users.get("emma").profile.get("looking_for_male"));

        Activity photoUpdate = launch(ProfileUpdateActivity.class, null);
        click(photoUpdate.findViewById(android.R.id.content), R.id.buttonPhoto);
        // The photo button asks for any image, and the test answers that request itself below.
        Intent pick = shadowOf(photoUpdate).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = File.createTempFile("picked", ".png");
        // The picture is 20 by 10, so the width checks later can tell it apart from anything else.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", picked);
        byte[] photo = Files.readAllBytes(picked.toPath());
        // The result carries the file's URI, from which the app uploads the photo and saves its
        // own copy.
        shadowOf(photoUpdate).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(photoUpdate::isFinishing);
        // The server and the app's data folder both hold the picked bytes unchanged, even though
        // the saved name ends in jpg.
        assertArrayEquals(photo, server.users.get("emma").photo);
        assertArrayEquals(photo, Files.readAllBytes(new File(photoUpdate.getApplicationInfo().dataDir, "profile.jpg").toPath()));

        // get_profile_info names the photo: My profile and the big picture show it
        section(main, 6);
        ImageView shown = (ImageView) section(main, 5).findViewById(R.id.imageView);
        waitFor(() -> drawnWidth(shown) == 20);
        // This is the URL get_profile_info gives for a user with a photo.
        Activity photoView = launch(PhotoViewActivity.class, new Intent().putExtra("image_url", "https://profiles.example:8081/photo/emma.jpg"));
        // The ImageView is found as the content's first child, because the test gives it no id.
        ImageView big = (ImageView) ((ViewGroup) photoView.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> drawnWidth(big) == 20);
    }

    @Test
    public void anotherProfileIsFavoritedReportedAndShownBig() {
        server.signUp("lea", "pw", "lea@mail.example").profile.put("gender", "f");
        signedIn("emma");
        Activity profile = launch(ShowProfileActivity.class, new Intent().putExtra("username", "lea"));
        View root = profile.findViewById(android.R.id.content);
        // Waiting for both the profile text and no pending request means the buttons are in their
        // settled state before the click.
        waitFor(() -> text(root, R.id.textViewDescription).equals("Female") && Ion.getDefault(profile).getPendingRequestCount(profile) == 0);

        click(root, R.id.buttonAddToFavorites);
        // Adding a favorite swaps the add button for the delete button, and the server's set
        // records it.
        waitFor(() -> root.findViewById(R.id.buttonDeleteFromFavorites).getVisibility() == View.VISIBLE);
        assertTrue(server.users.get("emma").favorites.contains("lea"));
        click(root, R.id.buttonDeleteFromFavorites);
        waitFor(() -> root.findViewById(R.id.buttonAddToFavorites).getVisibility() == View.VISIBLE);
        assertFalse(server.users.get("emma").favorites.contains("lea"));

        click(root, R.id.buttonBigPicture);
        // The big picture URL is built from the username, even though lea has no photo on the
        // server.
        assertEquals(SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + "lea.jpg", shadowOf(profile).getNextStartedActivity().getStringExtra("image_url"));

        click(root, R.id.buttonReportUser);
        Activity report = next(profile);
        // Report opens the feedback form prefilled with the reported username.
        assertEquals("lea", text(report.findViewById(android.R.id.content), R.id.editTextFeedback));
        click(report.findViewById(android.R.id.content), R.id.buttonSend);
        waitFor(report::isFinishing);
        // feedback_add stores "sender: text", so emma reporting lea reads "emma: lea".
        assertEquals("emma: lea", server.feedback.get(0));
    }

    @Test
    public void settingsSendFeedbackAndOpenTheChat() {
        signedIn("emma");
        MainActivity main = launch(MainActivity.class, null);
        View settings = section(main, 6);
        click(settings, R.id.buttonOpenMelonChat);
        // Only the action is checked, not the intent's data.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        click(settings, R.id.buttonSendFeedback);
        Activity feedback = next(main);
        type(feedback, R.id.editTextFeedback, "Nice app");
        click(feedback.findViewById(android.R.id.content), R.id.buttonSend);
        waitFor(feedback::isFinishing);
        assertEquals("emma: Nice app", server.feedback.get(0));
    }

    @Test
    public void refusedOrLostAnswersKeepTheScreen() {
        signedIn("emma");
        Activity update = launch(ProfileUpdateActivity.class, null);
        // The server accepts only yyyy-MM-dd birth dates, so "yesterday" gets invalid_birth_date,
        // which the app shows as the "Error." dialog.
        type(update, R.id.editTextBirthDate, "yesterday");
        click(update.findViewById(android.R.id.content), R.id.buttonSave);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(update.isFinishing());

        Activity feedback = launch(SendFeedbackActivity.class, null);
        // The form starts empty here, and the server refuses empty feedback, so the app shows a
        // toast and the form stays open.
        click(feedback.findViewById(android.R.id.content), R.id.buttonSend);
        waitFor(() -> feedback.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Connection or other problems(#5)", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        // Set only after the two screens above, so only the profile fetch fails. reset clears it
        // for the next test.
        server.down = true;
        Activity profile = launch(ShowProfileActivity.class, new Intent().putExtra("username", "emma"));
        waitFor(() -> "Connection or other problems(#4)".equals(ShadowToast.getTextOfLatestToast()));
        // No profile arrived, so the description stays empty.
        assertEquals("", text(profile.findViewById(android.R.id.content), R.id.textViewDescription));
    }
}
