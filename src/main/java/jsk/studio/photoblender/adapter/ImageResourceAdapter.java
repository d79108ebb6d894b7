/*
 * Same thumbnail display as ImageFrameAdapter, with a constructor that accepts only OverlayItem
 * lists.
 */
package jsk.studio.photoblender.adapter;

import android.content.Context;

import java.util.ArrayList;

import jsk.studio.photoblender.model.OverlayItem;

/**
 * Thumbnails of the overlay choices.
 */
public class ImageResourceAdapter extends ImageFrameAdapter {

    public ImageResourceAdapter(Context context, ArrayList<OverlayItem> items) {
        super(context, items);
    }
}
