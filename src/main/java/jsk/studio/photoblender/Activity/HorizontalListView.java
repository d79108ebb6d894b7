/*
 * Lays out every view a ListAdapter produces side by side, in one LinearLayout wrapped by the
 * scroll view, and sends a tap on any of them to the listener given to setOnItemClickListener. The
 * row is rebuilt in full on each setAdapter call, and views are never recycled.
 */
package jsk.studio.photoblender.Activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal, scrolling strip of a ListAdapter's views. A tap on one of them is reported to the
 * item click listener with its position and id.
 */
public class HorizontalListView extends HorizontalScrollView {
    /**
     * The scroll view's only child. A HorizontalScrollView holds a single child, so every item
     * goes in here.
     */
    private LinearLayout row;
    private AdapterView.OnItemClickListener onItemClickListener;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setAdapter(final ListAdapter adapter) {
        // Clears the previous adapter's views, so a second call replaces the items rather than
        // appending to them.
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so that each click listener keeps its own index.
            final int position = i;
            View item = adapter.getView(position, null, row);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The AdapterView argument is null because this class is not an AdapterView.
                    // The id is whatever the adapter reports for that position.
                    onItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
                }
            });
            row.addView(item);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
