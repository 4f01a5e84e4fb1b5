// Stand-in for Google Cloud Messaging (play-services-gcm, which no registry here serves): no device
// registration service exists here, so register makes the registration id from the package name and
// the sender ids, the same for the same app and senders.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Returns at once, whereas the real register blocks on the network.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }
}
