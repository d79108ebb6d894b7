/*
 * Binds a list of AppInfo to RecyclerView rows for ExitActivity. Each row shows the app's name and
 * its icon, which Glide loads from the icon link, and a tap hands the app's url to
 * ExitActivity.openStore. The list is kept by reference, so changes to it appear once the adapter
 * is notified.
 */
package jsk.studio.photoblender.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jsk.studio.photoblender.Activity.ExitActivity;
import jsk.studio.photoblender.R;
import jsk.studio.photoblender.model.AppInfo;

/**
 * The promoted apps of the exit screen: icon and name, a tap opens the app's store link.
 */
public class AppStoreAdapter extends RecyclerView.Adapter<AppStoreAdapter.AppHolder> {
    private ExitActivity activity;
    private ArrayList<AppInfo> apps;

    public AppStoreAdapter(ExitActivity activity, ArrayList<AppInfo> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    /**
     * Looks up the two child views once per row, so binding needs no findViewById.
     */
    static class AppHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        AppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appIcon);
            name = itemView.findViewById(R.id.appName);
        }
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false. The RecyclerView attaches the row itself, and the
        // parent still supplies its layout params.
        return new AppHolder(LayoutInflater.from(activity).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        final AppInfo app = apps.get(position);
        holder.name.setText(app.getName());
        // Glide loads in the background and is tied to the activity's lifecycle. On a recycled
        // row, this into call replaces the row's earlier request.
        Glide.with(activity).load(app.getIcon()).into(holder.icon);
        // Set again on every bind because rows are reused for other positions. The final app
        // captured here is the one the tap opens.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openStore(app.getUrl());
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
