/*
 * Shows each entry of fontFiles as the word Abc drawn in that font, for choosing a text style.
 * Each entry is an asset path handed to Typeface.createFromAsset.
 */
package jsk.studio.photoblender.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jsk.studio.photoblender.R;

/**
 * One cell per font file in assets, showing a sample in that font.
 */
public class FontStyleAdapter extends ArrayAdapter<String> {

    public FontStyleAdapter(Context context, String[] fontFiles) {
        super(context, R.layout.simple_list_item_1, fontFiles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent inflates or reuses the simple_list_item_1 row and fills it with the file
        // name, which the sample text then replaces.
        TextView sample = (TextView) super.getView(position, convertView, parent);
        sample.setText("Abc");
        // A new Typeface is built from the asset on every bind, including rows being reused.
        sample.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getItem(position)));
        return sample;
    }
}
