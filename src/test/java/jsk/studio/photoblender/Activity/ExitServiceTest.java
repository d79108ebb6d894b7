/*
 * Robolectric tests for the exit flow. The splash screen starts registration and fetches the app
 * list from AppService; a back press opens ExitActivity for a result, and its yes or no answer
 * decides whether the splash screen finishes. The tests also cover the ad dialog, the app grid,
 * reuse of the cached list on a second opening, and the null results AppsApiClient hands back for
 * an unknown list, bad JSON or an unreachable service. The tests share static AppConfig and
 * SplashActivity state, which freshApp resets, and one AppService reached through
 * TestApp.service().
 */
package jsk.studio.photoblender.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import appservice.AppService;
import jsk.studio.photoblender.AppSummary;
import jsk.studio.photoblender.R;
import jsk.studio.photoblender.config.AppConfig;
import jsk.studio.photoblender.gcm_notification.RegistrationIntentService;
import jsk.studio.photoblender.model.AppInfo;
import jsk.studio.photoblender.network.AppsApiClient;

import static jsk.studio.photoblender.TestApp.service;
import static jsk.studio.photoblender.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps decode and draw real pixels, which the drawable checks below
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExitServiceTest {

    /**
     * Static fields can carry over from an earlier test. Without this reset, the waits for
     * appItems.size() == 2 could pass at once on a stale list, and currentAdIndex would not start
     * at 0.
     */
    @Before
    public void freshApp() {
        AppConfig.featuredApps = new ArrayList<>();
        AppConfig.appItems = new ArrayList<>();
        AppConfig.supportLink = null;
        SplashActivity.currentAdIndex = 0;
    }

    /**
     * setup() drives the activity through create, start and resume, so the work the splash screen
     * starts on creation has begun by the time this returns.
     */
    private static SplashActivity launchSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void splashRegistersFetchesAdItemsAndExitsOnYes() throws Exception {
        AppService service = service();
        SplashActivity splash = launchSplash();
        // getNextStartedService removes the intent it returns from the shadow's queue. That queue
        // shows that creating the splash screen started RegistrationIntentService.
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        // The list arrives on another thread. waitFor keeps running the main looper until the
        // callback has stored both items.
        waitFor(() -> AppConfig.appItems.size() == 2);
        AppSummary first = AppConfig.appItems.get(0);
        // The item's getName returns the icon URL built from service.url, not a display name.
        assertEquals(service.url + "/icons/collage.png", first.getName());
        assertEquals("market://details?id=example.collage", first.getUrl());
        assertEquals("true", AppConfig.supportLink);

        // A back press does not finish the splash screen; it starts ExitActivity for a result.
        splash.onBackPressed();
        Intent exit = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // Cancelled goes first, so that isFinishing is still false and can show that a cancelled
        // result leaves the screen open. The RESULT_OK that follows is what finishes it.
        shadowOf(splash).receiveResult(exit, Activity.RESULT_CANCELED, null);
        assertFalse(splash.isFinishing());
        shadowOf(splash).receiveResult(exit, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitScreenShowsServiceAppsAndAdDialogThenCachesTheList() throws Exception {
        AppService service = service();
        SplashActivity splash = launchSplash();
        waitFor(() -> AppConfig.appItems.size() == 2);
        splash.onBackPressed();
        Intent exitIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        // The exit screen is built from the same intent that the splash screen sent.
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, exitIntent).setup().get();

        // The ad dialog moves on to the next banner, whose tap opens that app's store link.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // freshApp set the index to 0. Showing the dialog leaves it at 1, and that is why the
        // banner tap opens the sketch link rather than the first app's link.
        assertEquals(1, SplashActivity.currentAdIndex);
        ImageView banner = ad.findViewById(R.id.set_banner);
        // The banner image loads asynchronously, so the test waits for a drawable before clicking.
        waitFor(() -> banner.getDrawable() != null);
        banner.performClick();
        assertEquals("market://details?id=example.sketch", shadowOf(exit).getNextStartedActivity().getDataString());
        ad.findViewById(R.id.ic_close).performClick();
        assertFalse(ad.isShowing());

        RecyclerView list = exit.findViewById(R.id.rvApplist);
        // The grid is filled once the service answers: three app cells laid out in three columns.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        View third = list.getChildAt(2);
        assertEquals("Frame Studio", ((TextView) third.findViewById(R.id.appName)).getText().toString());
        waitFor(() -> ((ImageView) third.findViewById(R.id.appIcon)).getDrawable() != null);
        third.performClick();
        // peekNextStartedActivity leaves the intent queued, so the next line reads the same
        // intent's data.
        assertEquals(Intent.ACTION_VIEW, shadowOf(exit).peekNextStartedActivity().getAction());
        assertEquals("market://details?id=example.frames", shadowOf(exit).getNextStartedActivity().getDataString());

        // A back press alone leaves the exit screen open; only the no button finishes it, with
        // RESULT_CANCELED.
        exit.onBackPressed();
        assertFalse(exit.isFinishing());
        exit.findViewById(R.id.no).performClick();
        assertTrue(exit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(exit).getResultCode());

        // A second opening shows the cached list and asks the service nothing.
        long lists = service.requests.stream().filter(r -> r.contains("/app_link/")).count();
        // The request count taken just before must be unchanged after this second opening, which
        // shows the three items came from the cache.
        ExitActivity again = Robolectric.buildActivity(ExitActivity.class, exitIntent).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.rvApplist).getVisibility());
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.rvApplist)).getAdapter().getItemCount());
        assertEquals(lists, service.requests.stream().filter(r -> r.contains("/app_link/")).count());
        again.findViewById(R.id.yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    /**
     * Records the single AppsApiClient callback and wraps the application context. The flag called
     * is set even when apps is null, which tells a failed fetch apart from one that has not
     * answered yet.
     */
    static class Recorder extends ContextWrapper implements AppsApiClient.AppsCallback {
        boolean called;
        ArrayList<AppInfo> apps;

        Recorder() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onAppsLoaded(ArrayList<AppInfo> apps) {
            this.apps = apps;
            called = true;
        }
    }

    /**
     * Blocks, while pumping the main looper, until the callback runs, then returns whatever list
     * it received, null included.
     */
    private static ArrayList<AppInfo> fetch(String endPoint) throws Exception {
        Recorder recorder = new Recorder();
        new AppsApiClient().fetchApps(recorder, endPoint);
        waitFor(() -> recorder.called);
        return recorder.apps;
    }

    @Test
    public void unknownListBadJsonAndADownServiceGiveNoList() throws Exception {
        // service() points serviceUrl at the running service, which has no list under this name.
        service();
        assertNull(fetch("app_link/no_such_list"));

        // Port 0 lets the system pick a free port. Paths containing "partial" get JSON whose data
        // entry lacks the other app fields; every other path gets a body that is not JSON. Both
        // must yield null.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().contains("partial")
                    ? "{\"privacy_link\":\"p\",\"ac_link\":\"a\",\"support_link\":\"false\",\"data\":[{\"application_name\":\"x\"}]}"
                    : "{not json").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        AppConfig.serviceUrl = "http://127.0.0.1:" + bad.getAddress().getPort();
        assertNull(fetch("app_link/broken"));
        assertNull(fetch("app_link/partial"));
        // serviceUrl still names this server after it stops, so the next fetch finds no service.
        bad.stop(0);

        // With the service down, the exit screen still works without its list.
        assertNull(fetch("app_link/exit1_example_dev"));
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        // The sleep and the idle give the failed fetch time to hand its result back to the main
        // thread before the list's visibility is checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, exit.findViewById(R.id.rvApplist).getVisibility());
        exit.findViewById(R.id.yes).performClick();
        assertTrue(exit.isFinishing());
    }
}
