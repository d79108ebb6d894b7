/*
 * Turns each GCM message delivered by GcmBroadcastReceiver into a custom-layout notification,
 * working on the IntentService worker thread. onHandleIntent passes non-empty extras to
 * showNotification. That method needs play_link, icon and app_name, fetches the icon synchronously
 * with downloadBitmap, and posts a notification whose tap opens play_link. The static id counter
 * is shared by every message in the process, so at most 20 of these notifications are visible at
 * once. The wake lock taken by the receiver is released at the end of every intent.
 */
package jsk.studio.photoblender.gcm_notification;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jsk.studio.photoblender.R;

public class GCMNotificationIntentService extends IntentService {

    /**
     * Static, so it carries over between intents but starts again at 1 when the process is
     * recreated; the 21st message reuses id 1 and replaces the first notification.
     */
    public static int nextNotificationId = 1;
    public static int baseNotificationId = 111222;

    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    private void showNotification(Context context, Bundle extras) {
        Log.i("vv", "showNotification:  DEVICE_ID" + extras);

        // A message missing any of these three extras is dropped silently; message itself is not
        // checked.
        if (extras.getString("play_link") != null && extras.getString("icon") != null && extras.getString("app_name") != null) {

            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_layout);

            try {
                Log.v("TAG_IMAGE", ""+extras.getString("message"));
                Log.v("TAG_IMAGE", ""+extras.getString("icon"));
                Log.v("TAG_IMAGE", ""+extras.getString("play_link"));
                Log.v("TAG_IMAGE", ""+extras.getString("app_name"));

                String url_icon = extras.getString("icon");
                String title = extras.getString("app_name");
                String text = extras.getString("message");

                // Blocking network call, which is allowed because onHandleIntent runs off the main
                // thread.
                expandedView.setImageViewBitmap(R.id.imagenotileft, downloadBitmap(url_icon));
                expandedView.setImageViewResource(R.id.imagenotiright, R.mipmap.download);
                expandedView.setTextViewText(R.id.title, title);
                expandedView.setTextViewText(R.id.text, text);

                Uri ringURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                final String LINK = extras.getString("play_link");

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(LINK));
                // Intents that differ only in their data URI count as different PendingIntents, so
                // each distinct link keeps its own target, while a repeated link reuses and
                // updates the earlier one.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0,
                                i, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSound(ringURI)
                                .setVibrate(new long[]{100, 250, 100, 250})
                                .setSmallIcon(R.mipmap.notification_icon)
                                .setTicker(title)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setContent(expandedView);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Log.e("random"," "+nextNotificationId);
                notificationManager.notify(nextNotificationId, mBuilder.build());
                // Cycle through notification ids 1..20
                if (nextNotificationId != 20) {
                    nextNotificationId++;
                } else {
                    nextNotificationId = 1;
                }
            } catch (Throwable e) {
                // Any failure while building or posting means nothing is shown and the id counter
                // stays unchanged.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the decoded icon, or null when the URL is malformed or reading fails, since both
     * raise IOException.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL aURL = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) aURL.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            BitmapFactory.decodeStream(input);

            InputStream iStream = aURL.openConnection().getInputStream();

            bitmap = BitmapFactory.decodeStream(iStream);
            input.close();
            iStream.close();
            connection.disconnect();

        } catch (IOException e) {
            Log.i("vv", "downloadBitmap: " + e);
            e.printStackTrace();
        }
        return bitmap;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            showNotification(getApplicationContext(), extras);
            Log.i("GCMIntentService", "Received: " + extras.toString());
        }
        // Must run for every intent, empty ones included, to release the wake lock that
        // startWakefulService acquired.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
