/*
 * Start screen. It starts the registration service, requests the promoted-app list when a network
 * is present, and lets the user pick a photo from the gallery. The picked image's file path is
 * read from the media store and handed to MainActivity as the ImagePath extra. Back opens
 * ExitActivity for a result, and this screen finishes only when that activity returns RESULT_OK.
 * Fetched apps are stored in AppConfig.appItems.
 */
package jsk.studio.photoblender.Activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;

import jsk.studio.photoblender.AppSummary;
import jsk.studio.photoblender.R;
import jsk.studio.photoblender.config.AppConfig;
import jsk.studio.photoblender.gcm_notification.RegistrationIntentService;
import jsk.studio.photoblender.model.AppInfo;
import jsk.studio.photoblender.network.AppsApiClient;

public class SplashActivity extends AppCompatActivity implements AppsApiClient.AppsCallback {

    /**
     * Request codes that let onActivityResult tell which launched activity is answering.
     */
    private static int REQUEST_PICK = 1;
    private static int REQUEST_EXIT = 2;

    // The app item whose banner the exit screen's ad dialog shows.
    public static int currentAdIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        startService(new Intent(this, RegistrationIntentService.class));
        // With no network no request is made, and AppConfig.appItems keeps whatever it held
        // before.
        if (AppConfig.isNetworkAvailable(this)) {
            new AppsApiClient().fetchApps(this, "app_link/splash1_example_dev");
        }

        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
            }
        });
    }

    @Override
    public void onAppsLoaded(ArrayList<AppInfo> apps) {
        // A null list leaves the previous AppConfig.appItems in place rather than clearing it.
        // Each summary takes the app's icon link as its name, which AppSummary uses for the banner
        // image.
        if (apps != null) {
            ArrayList<AppSummary> items = new ArrayList<AppSummary>();
            for (AppInfo app : apps) {
                items.add(new AppSummary(app.getIcon(), app.getUrl()));
            }
            AppConfig.appItems = items;
        }
    }

    @Override
    public void onBackPressed() {
        startActivityForResult(new Intent(this, ExitActivity.class), REQUEST_EXIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Only a confirmed exit closes this screen. Cancelling the exit screen comes back here.
        if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_PICK && resultCode == RESULT_OK
                && null != returnedIntent && null != returnedIntent.getData()) {
            // The DATA column holds the image's file path on disk, which the editor is given
            // instead of the content URI.
            String[] selectedData = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(returnedIntent.getData(), selectedData, null, null, null);
            cursor.moveToFirst();
            Intent editor = new Intent(this, MainActivity.class);
            editor.putExtra("ImagePath", cursor.getString(cursor.getColumnIndex(selectedData[0])));
            // Closed once the path string has been read out of it.
            cursor.close();
            startActivity(editor);
        }
    }
}
