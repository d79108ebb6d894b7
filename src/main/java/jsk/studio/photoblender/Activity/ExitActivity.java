/*
 * Runs the exit screen: it asks the user to confirm leaving, shows a grid of featured apps and can
 * pop up a full-screen promo dialog. onCreate sets up the yes and no buttons, then fills the grid
 * from the cached AppConfig.featuredApps list or fetches it through AppsApiClient, whose
 * onAppsLoaded callback caches and shows the result. The promo uses the static
 * SplashActivity.currentAdIndex into AppConfig.appItems, which this screen moves forward before
 * each display. Back presses are ignored unless allowBack is set.
 */
package jsk.studio.photoblender.Activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jsk.studio.photoblender.R;
import jsk.studio.photoblender.adapter.AppStoreAdapter;
import jsk.studio.photoblender.network.AppsApiClient;
import jsk.studio.photoblender.config.AppConfig;
import jsk.studio.photoblender.model.AppInfo;

public class ExitActivity extends AppCompatActivity implements AppsApiClient.AppsCallback {
    LinearLayout noButton;
    LinearLayout yesButton;
    GridLayoutManager layoutManager;
    public ImageView bannerImage, closeImage;
    RecyclerView appRecycler;
    private AppStoreAdapter adapter;
    /**
     * Starts false, so onBackPressed does nothing until something sets this to true.
     */
    boolean allowBack = false;

    /**
     * A new adapter is built on each call, from onCreate or the fetch callback; layoutManager must
     * already exist, which onCreate ensures before either path can run.
     */
    private void showAppList(ArrayList<AppInfo> apps) {
        appRecycler.setVisibility(View.VISIBLE);
        adapter = new AppStoreAdapter(this, apps);
        appRecycler.setAdapter(adapter);
        appRecycler.setLayoutManager(layoutManager);
    }

    private void showAdDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A factor of 1.0 keeps the full display size, so a 1080x1920 screen gives a 1080x1920
        // dialog.
        int height = (int) (displayMetrics.heightPixels * 1.0);
        int width = (int) (displayMetrics.widthPixels * 1.0);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_ad);
        dialog.getWindow().setLayout(width, height);
        dialog.setCanceledOnTouchOutside(true);


        bannerImage = dialog.findViewById(R.id.set_banner);

        // The item's name is used as the image source for Glide; the url field is used only for
        // the click target.
        Glide.with(getApplicationContext())
                .load(AppConfig.appItems.get(SplashActivity.currentAdIndex).getName())
                .into(bannerImage);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore(AppConfig.appItems.get(SplashActivity.currentAdIndex).getUrl());
            }
        });

        closeImage = dialog.findViewById(R.id.ic_close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is fully built before this check, so a failed check just drops it unshown;
        // matches needs a whole-string match, so supportLink must be exactly "true". onCreate has
        // already tested supportLink for null before calling here.
        if (!AppConfig.supportLink.matches("true") || AppConfig.appItems.get(SplashActivity.currentAdIndex).getName().matches("")) {
            return;
        }
        dialog.show();
        Log.i("vvbb", "showAdDialog: dialog show");

    }

    private void fetchAppLinks() {
        // The result comes back on this activity through onAppsLoaded.
        new AppsApiClient().fetchApps(this, "app_link/exit1_example_dev");
    }

    public void openStore(String url) {
        // Whatever app handles ACTION_VIEW for the URI is opened; it is not limited to a store
        // app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            // This runs when no installed app can handle the URI.
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAppsLoaded(ArrayList<AppInfo> apps) {
        // A null or empty result leaves the grid hidden and the cache empty, so the next onCreate
        // tries the fetch again.
        if (apps != null && apps.size() > 0) {
            AppConfig.featuredApps = apps;
            showAppList(apps);
        }
    }

    @Override
    public void onBackPressed() {
        // A launch carrying the fromNotification extra blocks back entirely, whatever allowBack
        // is.
        if (!getIntent().hasExtra("fromNotification") && allowBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_exit);
        appRecycler = findViewById(R.id.rvApplist);
        appRecycler.setHasFixedSize(true);
        appRecycler.setVisibility(View.GONE);
        layoutManager = new GridLayoutManager(this, 3);
        // Vertical, giving 3 columns that scroll down.
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        noButton = findViewById(R.id.no);
        yesButton = findViewById(R.id.yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "yes" reports OK. "no" finishes with the default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A cached list skips the network; with no cache and no network the grid just stays
        // hidden.
        if (AppConfig.featuredApps.size() > 0) {
            showAppList(AppConfig.featuredApps);
        } else if (AppConfig.isNetworkAvailable(this)) {
            fetchAppLinks();
        }

        // The empty-name check looks at the item before the index moves, while showAdDialog checks
        // the new item. With 3 items, index 2 wraps to 0 and index 0 goes to 1; with a single
        // item, index 0 equals size-1 and stays 0.
        if (AppConfig.supportLink != null && AppConfig.supportLink.matches("true") && AppConfig.appItems != null && AppConfig.appItems.size() > 0 && !AppConfig.appItems.get(SplashActivity.currentAdIndex).getName().matches("")) {
            // Rotate to the next ad item before showing the dialog
            if (SplashActivity.currentAdIndex == AppConfig.appItems.size() - 1) {
                SplashActivity.currentAdIndex = 0;
            } else if (AppConfig.appItems.size() > 1) {
                SplashActivity.currentAdIndex++;
            }
            showAdDialog();
        }
    }

}
