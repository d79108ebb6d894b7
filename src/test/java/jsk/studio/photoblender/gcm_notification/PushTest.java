/*
 * Tests push registration and push messages. Each test calls onHandleIntent directly, so the
 * service's work runs on the test thread. RegistrationIntentService stores a token in default
 * preferences and AppConfig and records upload status under "gm" in package-named preferences. It
 * posts the token to AppService, whose storedTokens the tests watch, and broadcasts
 * "registrationComplete" locally. A token refresh makes InstanceIdListenerService start
 * registration again. A received push broadcast starts GCMNotificationIntentService, which posts a
 * notification only when a play link is present.
 */
package jsk.studio.photoblender.gcm_notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import appservice.AppService;
import jsk.studio.photoblender.R;
import jsk.studio.photoblender.config.AppConfig;

import static jsk.studio.photoblender.TestApp.service;
import static jsk.studio.photoblender.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {
    /**
     * The application context that all services, preferences and broadcasts here use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationSendsItsTokenOnceAndBroadcastsCompletion() throws Exception {
        AppService service = service();
        // A baseline count is needed, because the shared service may already hold tokens from
        // earlier tests.
        int sent = service.storedTokens.size();
        Intent start = new Intent(app, RegistrationIntentService.class);
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // With the service down, the token stays pending upload.
        AppService down = new AppService();
        down.stop();
        AppConfig.serviceUrl = down.url;
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        // A failed upload leaves "gm" at "0".
        assertEquals("0", prefs.getString("gm", ""));
        AppConfig.serviceUrl = service.url;

        // A one-element array lets the anonymous receiver count deliveries through a captured
        // final reference.
        int[] completed = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0]++;
            }
        }, new IntentFilter("registrationComplete"));

        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("device_token", null);
        assertNotNull(token);
        assertEquals(token, AppConfig.deviceToken);
        assertEquals("1", prefs.getString("gm", ""));
        // The upload is asynchronous, so the test waits until the service holds one more token;
        // the new entry is at index sent.
        waitFor(() -> service.storedTokens.size() == sent + 1);
        Map<String, String> stored = service.storedTokens.get(sent);
        assertEquals(AppConfig.appId, stored.get("app_id"));
        assertEquals(token, stored.get("device_token"));
        // Idling delivers the local completion broadcast, which must arrive exactly once.
        ShadowLooper.idleMainLooper();
        assertEquals(1, completed[0]);

        // A second run keeps the token and sends nothing.
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        // The pause gives any stray upload time to arrive before the count is checked as
        // unchanged.
        Thread.sleep(300);
        assertEquals(sent + 1, service.storedTokens.size());
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("device_token", null));
    }

    @Test
    public void tokenRefreshRegistersAndSendsANewToken() throws Exception {
        AppService service = service();
        Intent start = new Intent(app, RegistrationIntentService.class);
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().get().onHandleIntent(start);
        String old = PreferenceManager.getDefaultSharedPreferences(app).getString("device_token", null);

        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID");
        // startCommand(0, 1) delivers the refresh intent with flags 0 and start id 1.
        Robolectric.buildService(InstanceIdListenerService.class, refresh).create().startCommand(0, 1);
        // The listener answers the refresh by starting RegistrationIntentService, which is then
        // run directly with that intent.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), next.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, next).create().get().onHandleIntent(next);
        String renewed = PreferenceManager.getDefaultSharedPreferences(app).getString("device_token", null);
        assertNotEquals(old, renewed);
        waitFor(() -> service.storedTokens.stream().anyMatch(stored -> renewed.equals(stored.get("device_token"))));
    }

    /** Broadcasts a push message as GCM does, and runs the service that the receiver starts. */
    private NotificationManager receive(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        // Idling runs the receiver, which starts the service that is checked and run next.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().get().onHandleIntent(started);
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushMessageShowsNotificationThatOpensItsLink() throws Exception {
        AppService service = service();
        NotificationManager manager = receive("app_name", "Collage Maker", "message", "Try it",
                "icon", service.url + "/icons/collage.png", "play_link", "market://details?id=example.collage");

        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Applying the RemoteViews inflates the custom layout so its title, text and icon can be
        // read.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Collage Maker", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("Try it", ((TextView) shown.findViewById(R.id.text)).getText().toString());
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) shown.findViewById(R.id.imagenotileft)).getDrawable();
        // The icon downloaded from the service is shown 64 px wide.
        assertEquals(64, icon.getBitmap().getWidth());
        // The content intent's saved intent is a view of the play link.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=example.collage", open.getDataString());
    }

    @Test
    public void pushMessageWithoutLinkShowsNothing() throws Exception {
        AppService service = service();
        NotificationManager manager = receive("app_name", "Collage Maker", "message", "Try it",
                "icon", service.url + "/icons/collage.png");
        // With no play_link extra, no notification is posted.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
