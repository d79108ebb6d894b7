/*
 * Handles a token refresh by clearing the cached token and its upload flag, then starting
 * RegistrationIntentService again to fetch and upload a new token.
 */
package jsk.studio.photoblender.gcm_notification;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Fetch updated DEVICE_ID: the cached token and its upload status are dropped, so that
        // registration fetches a new token and sends it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("device_token").apply();
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().remove("gm").apply();
        // Runs after both removals, so the service finds no token and an empty status and starts
        // over.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
