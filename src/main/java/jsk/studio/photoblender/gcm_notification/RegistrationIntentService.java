/*
 * Obtains a GCM token, caches it under device_token in the default preferences, copies it into
 * AppConfig.deviceToken and uploads it once through StoreTokenTask. Upload progress is kept under
 * "gm" in the package-named preferences, so a failed or offline run leaves it pending and the next
 * run tries again. Each run ends with a local "registrationComplete" broadcast.
 * InstanceIdListenerService clears both keys to force a fresh pass.
 */
package jsk.studio.photoblender.gcm_notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.net.HttpURLConnection;

import jsk.studio.photoblender.R;
import jsk.studio.photoblender.config.AppConfig;

public class RegistrationIntentService extends IntentService {

    private static final String[] TOPICS = {"global"};
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    int registrationState = 0;
    String gcmStatus;

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    private void registerToken(String token) {
        sendTokenIfNeeded(token);
    }

    private void sendTokenIfNeeded(String token) {
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        gcmStatus = prefs.getString("gm", "");

        // "gm": "" = never seen, "0" = pending upload, "1" = uploaded
        if (registrationState == 0 && gcmStatus.equals("")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gm", "0");
            // commit writes synchronously, so the read below already returns "0".
            editor.commit();
            gcmStatus = prefs.getString("gm", "");
        }

        // When offline, the status stays at "0" so a later run can retry.
        if (isNetworkConnected()) {
            try {
                // A status of "1" means the server already accepted the token, so nothing is sent.
                if (gcmStatus.equals("0")) {
                    StoreTokenTask st = new StoreTokenTask(getApplicationContext());
                    // Sent on this service's own worker thread, so the answer is known here; the
                    // token stays pending unless the server took it.
                    st.sendToken(token);
                    // statusCode keeps its default of 0 when the request threw, so that case also
                    // stays pending.
                    if (st.statusCode != HttpURLConnection.HTTP_OK) {
                        return;
                    }

                    prefsEditor = prefs.edit();
                    prefsEditor.putString("gm", "1");
                    prefsEditor.commit();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlike AppConfig.isNetworkAvailable, this treats a network that is still connecting as
     * available.
     */
    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else
            return ni.isConnectedOrConnecting();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            String token = sharedPreferences.getString("device_token", null);
            AppConfig.deviceToken = token;
            // A fetch happens only when no token is cached; a cached token is reused even if it
            // was never uploaded.
            if (token == null) {
                InstanceID instanceID = InstanceID.getInstance(this);

                // Blocking network call, which is why the lookup happens inside onHandleIntent on
                // the worker thread.
                token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                sharedPreferences.edit().putString("device_token", token).apply();
                AppConfig.deviceToken = token;
                Log.e("Sam GCM", "device token obtained");
            }

            registerToken(token);

            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Sent on success and failure alike; receivers tell the two apart by reading
        // sentTokenToServer.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
