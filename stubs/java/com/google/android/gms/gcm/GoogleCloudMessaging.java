/*
 * Stand-in for Google Cloud Messaging, whose servers can't be reached here: register gives this
 * app instance a registration id of its own, made on this device, so the app's registration flow
 * runs; no message ever arrives through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {

    static GoogleCloudMessaging instance;

    final Context context;

    GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging(context.getApplicationContext());
        return instance;
    }

    /** A new registration id for the sender ids given, as the service would hand out. */
    public String register(String... senderIds) {
        if (senderIds.length == 0) throw new IllegalArgumentException("No sender id");
        // Made locally at once; the real register blocks on network.
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
