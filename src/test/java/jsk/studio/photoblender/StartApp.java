/*
 * Finds the app's launcher activity through the package manager's launch intent and loads its
 * class reflectively, so the example follows the manifest rather than a fixed class. It waits for
 * the app list to arrive, renders the window's decor view into an ARGB bitmap and stores it as
 * PNG. The AppService it starts is its own and is stopped at the end.
 */
package jsk.studio.photoblender;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import appservice.AppService;
import jsk.studio.photoblender.config.AppConfig;

/**
 * The start example, not a test (run it with mvn -q test -Dtest=StartApp): starts the stand-in
 * app service, points AppConfig.serviceUrl at it, launches the app's launcher activity from the
 * manifest under Robolectric and writes its screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppService service = new AppService();
        AppConfig.serviceUrl = service.url;
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // The capture waits until the app list has arrived, so the list is in the picture; waitFor
        // fails after 15 seconds.
        TestApp.waitFor(() -> AppConfig.appItems.size() > 0);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup laid it out. A width or height of 0
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launch.getComponent().getClassName() + "; its screen: " + png);
        service.stop();
    }
}
