package jsk.studio.photoblender.gcm_notification;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Fetch updated DEVICE_ID
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
