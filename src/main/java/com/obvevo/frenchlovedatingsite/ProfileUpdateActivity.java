/*
 * Edits the signed-in user's profile. Places are loaded into the spinner on creation. Save gathers
 * only the non-empty text fields and the filter choices into one map for APIHelper.profileUpdate.
 * The photo button opens a picker; the chosen image is copied into the app's data directory, and
 * that file path is uploaded.
 */
package com.obvevo.frenchlovedatingsite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileUpdateActivity extends ActionBarActivity {
    /**
     * Request code checked in onActivityResult; results for any other code are ignored.
     */
    private static final int PICK_PHOTO = 1;
    /**
     * Shared by the spinner's adapter and Helper.putFilters, so a selected position indexes the
     * same list that was shown.
     */
    private final List<ProfilePlace> profilePlaceList = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView uploadingTextView;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        uploadingTextView = (TextView) findViewById(R.id.textViewUploading);
        token = PreferenceManager.getDefaultSharedPreferences(this).getString("simple_token", "");

        final Spinner placeSpinner = (Spinner) findViewById(R.id.spinnerPlace);
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        APIHelper.getPlaces(this, token, placeSpinner, profilePlaceAdapter, profilePlaceList, "");
        ((AnalyticsApplication) getApplication()).sendAnalytics("/profile_update");

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new map on each press, so a field cleared since the last save is left out
                // rather than sent empty.
                HashMap<String, String> map = new HashMap<>();
                putText(map, "bio", R.id.editTextBio);
                putText(map, "looking_for_age_start", R.id.editTextAgeStart);
                putText(map, "looking_for_age_end", R.id.editTextAgeEnd);
                putText(map, "birth_date", R.id.editTextBirthDate);
                // The content root holds the filter controls that putFilters looks up by id.
                Helper.putFilters(findViewById(android.R.id.content), profilePlaceList, map);
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.profileUpdate(ProfileUpdateActivity.this, progressBar, token, map, ProfileUpdateActivity.this);
            }
        });

        findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });
    }

    /**
     * Blank fields add no key: a bio typed alone, with no filters, gives a map holding only "bio".
     */
    private void putText(HashMap<String, String> map, String key, int id) {
        String text = ((EditText) findViewById(id)).getText().toString();
        if (!TextUtils.isEmpty(text)) {
            map.put(key, text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns on cancel, on another request code, or when the picker returns no Uri.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // the file SettingsFragment's logout deletes
        String pic_file = getApplicationInfo().dataDir + "/profile.jpg";
        // try-with-resources closes both streams even when the copy fails; each pick overwrites
        // the previous copy.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(pic_file)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies one buffer at a time until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed copy returns before the upload starts, so nothing is sent.
            Log.d("profilephoto", "copy failed", e);
            return;
        }
        // Both indicators are shown before the upload and handed to APIHelper with the file path.
        uploadingTextView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        APIHelper.profilePhotoUpdate(this, uploadingTextView, progressBar, token, pic_file);
    }
}
