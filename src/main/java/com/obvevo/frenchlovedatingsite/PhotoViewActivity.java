/*
 * Shows one picture full screen: Ion loads the "image_url" extra into an ImageView that is the
 * whole layout, with the launcher icon as placeholder.
 */
package com.obvevo.frenchlovedatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

public class PhotoViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);

        String image_url = getIntent().getStringExtra("image_url");
        ((AnalyticsApplication) getApplication()).sendAnalytics("/photo_view");
        // Loading is asynchronous, so onCreate returns before the image is shown.
        Ion.with(this).load(image_url)
                .withBitmap()
                .placeholder(R.drawable.ic_launcher)
                .intoImageView(imageView);
    }
}
