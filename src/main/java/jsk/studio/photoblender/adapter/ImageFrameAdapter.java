/*
 * Turns a list of ImageItem into their thumbnail drawable ids, in order, and lets ThumbnailAdapter
 * display them, so positions match the item list.
 */
package jsk.studio.photoblender.adapter;

import android.content.Context;

import java.util.ArrayList;

import jsk.studio.photoblender.model.ImageItem;

/**
 * Thumbnails of the background choices.
 */
public class ImageFrameAdapter extends ThumbnailAdapter {

    public ImageFrameAdapter(Context context, ArrayList<? extends ImageItem> items) {
        super(context, thumbIds(items));
    }

    /**
     * Static because it runs before the super constructor. The ids are copied out once, so later
     * changes to items are not seen.
     */
    private static ArrayList<Integer> thumbIds(ArrayList<? extends ImageItem> items) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (ImageItem item : items) {
            ids.add(item.getThumbId());
        }
        return ids;
    }
}
