// Stand-in for Google Play services' GCM client (push service): only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    // Every message that reaches the app here is a plain data message.
    public String getMessageType(Intent intent) {
        // The intent is ignored; the SDK reads its message_type extra, defaulting to gcm.
        return MESSAGE_TYPE_MESSAGE;
    }
}
