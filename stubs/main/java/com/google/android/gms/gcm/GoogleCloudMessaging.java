// Stand-in for Google Cloud Messaging (not served by any registry): hands out a registration
// token of its own and reads the message type of a received push intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final String paquete;

    private GoogleCloudMessaging(Context context) {
        paquete = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) {
        return paquete + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }

    /** A push intent without "message_type" is a plain message, as GCM sends it. */
    public String getMessageType(Intent intent) {
        String tipo = intent.getStringExtra("message_type");
        return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
    }
}
