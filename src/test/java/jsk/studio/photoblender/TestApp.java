/*
 * Builds app state for tests. service() lazily creates one shared AppService and points
 * AppConfig.serviceUrl at it. galleryPhoto writes single-colour PNGs and records their paths,
 * which the Gallery provider serves back by index. openEditor chains service(), the splash Start
 * button, pick and the editor launch to open MainActivity the way the app does. waitFor pumps the
 * main looper so results handed back from other threads get delivered.
 */
package jsk.studio.photoblender;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import appservice.AppService;
import jsk.studio.photoblender.Activity.MainActivity;
import jsk.studio.photoblender.Activity.SplashActivity;
import jsk.studio.photoblender.config.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in app service, photos in a stand-in gallery, and the editor opened as
 * the app opens it (launcher, Start, a picked photo).
 */
public class TestApp {
    /**
     * Created on first use and then reused by every caller.
     */
    private static AppService service;
    /**
     * A photo's index in this list is the last segment of its content URI.
     */
    private static ArrayList<String> galleryPaths = new ArrayList<>();

    public static AppService service() throws Exception {
        if (service == null) {
            service = new AppService();
        }
        // Reset on every call, because tests repoint serviceUrl at other servers.
        AppConfig.serviceUrl = service.url;
        return service;
    }

    /** The gallery's media store: a query for photo n answers its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single-value row assumes a one-column projection, the DATA column. A last
            // segment that is not a number throws NumberFormatException; an unknown index throws
            // IndexOutOfBoundsException.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{galleryPaths.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Always image/png, matching the files galleryPhoto writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes a photo of one colour to a file and puts it in the gallery; returns its content uri. */
    public static Uri galleryPhoto(int width, int height, int color) throws Exception {
        // Registers the provider under the "media" authority used by MediaStore URIs, so the URI
        // returned below resolves here.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The name comes from the current count, so each photo gets its own file. The third photo,
        // for example, is photo2.png with URI segment 2.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + galleryPaths.size() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        galleryPaths.add(file.getPath());
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(galleryPaths.size() - 1));
    }

    /** Answers the gallery request that the activity started last with the given photo. */
    public static void pick(Activity activity, Uri photo) {
        // Consumes the next for-result intent and checks it is a gallery pick.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
    }

    public static MainActivity openEditor(Uri photo) throws Exception {
        service();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The Start button is what starts the pick answered next.
        splash.findViewById(R.id.btnStart).performClick();
        pick(splash, photo);
        // After the pick result, the splash screen starts the editor; that intent builds
        // MainActivity.
        Intent editor = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, editor).setup().get();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 15-second deadline; fail throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives other threads time to run, and idleFor advances the main looper
            // clock by 20 ms, running tasks that have come due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
