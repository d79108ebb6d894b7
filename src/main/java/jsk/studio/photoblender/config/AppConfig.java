/*
 * Holds process-wide mutable state that the app's screens and services share: server settings, the
 * app lists and links that AppsApiClient fills in, the GCM device token, and a connectivity check.
 */
package jsk.studio.photoblender.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import jsk.studio.photoblender.AppSummary;
import jsk.studio.photoblender.model.AppInfo;

public class AppConfig {

    // App constants
    public static String appName = "B623 Photo Editor";

    public static String serviceUrl = "http://appservice.example/liveok/service";
    public static String appId = "67";
    /**
     * RegistrationIntentService overwrites this with the cached or newly fetched token, and sets
     * it to null first when no token is cached yet.
     */
    public static String deviceToken = "DEVICE_ID";

    // Internal vars
    public static ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
    public static ArrayList<AppInfo> recentApps = new ArrayList<AppInfo>();
    public static ArrayList<AppInfo> featuredApps = new ArrayList<AppInfo>();
    public static ArrayList<AppSummary> appItems = new ArrayList<AppSummary>();
    public static ArrayList<String> stringList = new ArrayList<String>();
    public static String privacyLink;
    public static String acLink;
    public static String supportLink;

    public static Boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only a fully connected network counts; a network that is still connecting returns false.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
}
