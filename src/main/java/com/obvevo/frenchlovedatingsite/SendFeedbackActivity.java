/*
 * Shows a feedback form, prefilled from the "text" extra when there is one, and reports a
 * "/feedback" view through AnalyticsApplication. On Send it shows the progress bar and passes the
 * typed text, the stored simple_token and that bar to APIHelper.sendFeedback. The tests expect the
 * screen to finish when the send succeeds, and to stay open with a toast when it fails.
 */
package com.obvevo.frenchlovedatingsite;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

public class SendFeedbackActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);
        final EditText feedbackEditText = (EditText) findViewById(R.id.editTextFeedback);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Without the extra, the field keeps its layout text. The profile's report button passes
        // the reported username this way, as ProfileTest shows.
        String text = getIntent().getStringExtra("text");
        if (text != null) {
            feedbackEditText.setText(text);
        }
        ((AnalyticsApplication) getApplication()).sendAnalytics("/feedback");

        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // The token is read on each tap rather than in onCreate, so it is whatever is
                // stored at that moment. When nothing is stored, an empty string is sent.
                String token = PreferenceManager.getDefaultSharedPreferences(SendFeedbackActivity.this).getString("simple_token", "");
                APIHelper.sendFeedback(SendFeedbackActivity.this, token, feedbackEditText.getText().toString(), progressBar);
            }
        });
    }
}
