/*
 * Turns a list of drawable ids into square ImageViews 56 dp on a side. getItem returns the
 * drawable id itself, and the item id is the position.
 */
package jsk.studio.photoblender.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows each drawable id of the list as a square thumbnail.
 */
public class ThumbnailAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Integer> resIds;

    public ThumbnailAdapter(Context context, ArrayList<Integer> resIds) {
        this.context = context;
        this.resIds = resIds;
    }

    @Override
    public int getCount() {
        return resIds.size();
    }

    @Override
    public Object getItem(int position) {
        return resIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which HorizontalListView passes along with a tap.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its size and padding from when it was made. Only its image
        // changes.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // 56 dp in pixels: on a density-2 screen, 112 px per side.
            int size = (int) (56 * context.getResources().getDisplayMetrics().density);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            // Padding is given in raw pixels and is not scaled by density.
            imageView.setPadding(4, 4, 4, 4);
        }
        imageView.setImageResource(resIds.get(position));
        return imageView;
    }
}
