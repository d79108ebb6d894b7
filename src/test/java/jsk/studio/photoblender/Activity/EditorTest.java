/*
 * Robolectric tests of the editor screen and of BlendEffects, run in native graphics mode so
 * bitmaps hold real pixels. Most tests open MainActivity on a photo made with the TestApp helpers.
 * They then drive it with clicks, synthetic touch events and seekbar changes, and read the
 * editor's fields back. Together they cover adding layers, selecting and moving them by touch, the
 * blend and opacity seekbars, files that stop decoding, panel toggling, the background and overlay
 * lists, the back button, and the bounds cropToAlpha keeps.
 */
package jsk.studio.photoblender.Activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;

import jsk.studio.photoblender.BlendEffects;
import jsk.studio.photoblender.R;

import static jsk.studio.photoblender.TestApp.galleryPhoto;
import static jsk.studio.photoblender.TestApp.openEditor;
import static jsk.studio.photoblender.TestApp.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * Assumes the view's drawable is a BitmapDrawable, since the cast fails otherwise.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Builds one event with a pointer for each x,y pair, with ids 0, 1 and on in order. Four
     * numbers make a two-finger event.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now. The values after the coordinates are meta state,
        // button state, x and y precision, device id, edge flags, source and flags.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void opensPickedPhotoAsLayerZero() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(40, 30, Color.RED));

        // One picked photo gives exactly one layer view in the container.
        assertEquals(1, editor.photoCount);
        assertEquals(1, editor.imageContainer.getChildCount());
        Bitmap layer = bitmapOf(editor.photoViews[0]);
        assertEquals(40, layer.getWidth());
        // The centre pixel (20,15) of the 40x30 photo keeps the colour it was made with.
        assertEquals(Color.RED, layer.getPixel(20, 15));
    }

    @Test
    public void galleryLayerIsSelectedByTouchAndMovedBlendedAndFaded() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(40, 40, Color.RED));
        // A gallery click followed by a pick adds a second layer, placed after the first in the
        // container.
        editor.galleryButton.performClick();
        pick(editor, galleryPhoto(40, 40, Color.BLUE));
        assertEquals(2, editor.photoCount);
        assertEquals(editor.photoViews[1], editor.imageContainer.getChildAt(1));

        // The first layer is touched: it is selected, and one finger moves it.
        ImageView first = editor.photoViews[0];
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 25, 17));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 25, 17));
        assertEquals(0, MainActivity.currentIndex);
        // The finger went from (10,10) to (25,17), so the view moved by 15 and 7.
        assertEquals(15f, first.getTranslationX(), 0.01f);
        assertEquals(7f, first.getTranslationY(), 0.01f);

        // Two fingers drawn apart to twice their distance, and turned a quarter, scale and rotate it.
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // The pointer index in the action bits marks index 1 as the finger that went down. At the
        // start the fingers are 20 apart along x, at angle 0.
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 20));
        first.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 10, 20, 50));
        // The fingers are now 40 apart, straight down: 40 / 20 = 2, and the angle went from 0 to
        // 90.
        assertEquals(2f, first.getScaleX(), 0.01f);
        assertEquals(90f, first.getRotation(), 0.01f);

        // The seekbars act on the selected layer only.
        editor.blendSeekBar.setProgress(100);
        // Level 100 leaves the selected layer's corner almost transparent, while the other layer's
        // corner keeps alpha 255.
        assertTrue(Color.alpha(bitmapOf(first).getPixel(0, 0)) < 20);
        assertEquals(255, Color.alpha(bitmapOf(editor.photoViews[1]).getPixel(0, 0)));
        editor.opacitySeekBar.setProgress(100);
        // Progress 100 gives the selected layer image alpha 100, and the other layer stays at 255.
        assertEquals(100, first.getImageAlpha());
        assertEquals(255, editor.photoViews[1].getImageAlpha());
    }

    @Test
    public void photoFilesThatNoLongerDecodeShowAToastAndAddNothing() throws Exception {
        Uri photo = galleryPhoto(40, 40, Color.RED);
        MainActivity editor = openEditor(photo);
        // The touch selects layer 0. Its file is then overwritten with text, so any later decode
        // of it fails.
        editor.photoViews[0].dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        editor.photoViews[0].dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        try (FileWriter out = new FileWriter(editor.photoPaths[0])) {
            out.write("no image");
        }

        // The blend change on the layer whose file no longer decodes ends in the touch-first
        // toast.
        editor.blendSeekBar.setProgress(50);
        assertEquals("Please touch on image first.", ShadowToast.getTextOfLatestToast());
        editor.galleryButton.performClick();
        // Picking the same broken file again shows the load-failure toast and adds no layer.
        pick(editor, photo);
        assertEquals("Image could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, editor.photoCount);
        assertEquals(1, editor.imageContainer.getChildCount());
    }

    @Test
    public void toolButtonsToggleTheirPanels() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(20, 20, Color.RED));
        // buttons[i] and panels[i] belong together, so the two arrays must keep the same order.
        View[] buttons = {editor.blendButton, editor.opacityButton, editor.backgroundButton, editor.overlayButton, editor.effectButton};
        View[] panels = {editor.blendSeekBar, editor.opacitySeekBar, editor.backgroundList, editor.overlayList, editor.effectList};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            assertEquals(View.VISIBLE, editor.extraLayout.getVisibility());
            for (int j = 0; j < panels.length; j++) {
                // Only the panel of the button just clicked is visible.
                assertEquals(i == j ? View.VISIBLE : View.GONE, panels[j].getVisibility());
            }
            buttons[i].performClick();
            // A second click on the same button hides its panel again.
            assertEquals(View.GONE, panels[i].getVisibility());
        }
        // The effect list's row has no items here.
        assertEquals(0, ((ViewGroup) editor.effectList.getChildAt(0)).getChildCount());
    }

    @Test
    public void backgroundAndOverlayListsSetTheirImages() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(20, 20, Color.RED));
        ViewGroup backgrounds = (ViewGroup) editor.backgroundList.getChildAt(0);
        ViewGroup overlays = (ViewGroup) editor.overlayList.getChildAt(0);
        // The background row holds 17 thumbnails and the overlay row 10.
        assertEquals(17, backgrounds.getChildCount());
        assertEquals(10, overlays.getChildCount());

        // Child 3 sets drawable b3 as the background, checked by its pixel at (0,0). Child 1 below
        // sets o2, checked at (32,32).
        backgrounds.getChildAt(3).performClick();
        int b3 = BitmapFactory.decodeResource(editor.getResources(), R.drawable.b3).getPixel(0, 0);
        assertEquals(b3, ((BitmapDrawable) editor.backgroundImage.getBackground()).getBitmap().getPixel(0, 0));

        overlays.getChildAt(1).performClick();
        int o2 = BitmapFactory.decodeResource(editor.getResources(), R.drawable.o2).getPixel(32, 32);
        assertEquals(o2, ((BitmapDrawable) editor.overlayImage.getBackground()).getBitmap().getPixel(32, 32));

        // Item 0 takes a picked photo as the background, and adds no layer.
        backgrounds.getChildAt(0).performClick();
        pick(editor, galleryPhoto(30, 30, Color.GREEN));
        // The background is now taken from the green photo, and photoCount stays at 1.
        assertEquals(Color.GREEN, ((BitmapDrawable) editor.backgroundImage.getBackground()).getBitmap().getPixel(5, 5));
        assertEquals(1, editor.photoCount);
    }

    @Test
    public void backButtonFinishesTheEditor() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(20, 20, Color.RED));
        editor.backButton.performClick();
        // isFinishing shows that finish was called.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void blendFadesTowardsTheEdgesMoreForAHigherLevel() {
        // 100x60 red photo. The shorter side is 60, so level 20 gives a 6 px border and level 100
        // a 30 px border.
        Bitmap photo = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);

        Bitmap low = BlendEffects.applyBlend(photo, 20);
        Bitmap high = BlendEffects.applyBlend(photo, 100);
        // Compares references. applyBlend returns a new bitmap, and the source's corner is still
        // opaque red.
        assertNotEquals(photo, high);
        assertEquals(Color.RED, photo.getPixel(0, 0));
        assertEquals(100, high.getWidth());
        assertEquals(60, high.getHeight());
        // The centre keeps the photo; alpha falls towards the edge, and falls earlier at level 100.
        assertEquals(Color.RED, low.getPixel(50, 30));
        // At level 20, x=10 is ten rings in, deeper than the 6 px border, so its alpha is 255.
        assertEquals(255, Color.alpha(low.getPixel(10, 30)));
        // x=2 keeps 3/6 of the alpha and x=4 keeps 5/6.
        assertTrue(Color.alpha(low.getPixel(2, 30)) < Color.alpha(low.getPixel(4, 30)));
        // At level 100 the border is 30: x=10 keeps 11/30 of the alpha and x=2 keeps 3/30.
        assertTrue(Color.alpha(high.getPixel(10, 30)) < 255);
        assertTrue(Color.alpha(high.getPixel(10, 30)) > Color.alpha(high.getPixel(2, 30)));
        // The colour bits stay red under the faded alpha.
        assertEquals(Color.RED & 0xFFFFFF, high.getPixel(2, 30) & 0xFFFFFF);
    }

    @Test
    public void cropToAlphaKeepsTheVisiblePixelsOnly() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(20, 20, Color.RED));
        Bitmap text = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        // A fully transparent bitmap has nothing to keep, so the result is null.
        assertNull(editor.cropToAlpha(text));

        text.setPixel(10, 5, Color.BLUE);
        // Alpha 1 still counts as visible. The kept box spans x 10..59 and y 5..34, which is 50 by
        // 30.
        text.setPixel(59, 34, Color.argb(1, 0, 0, 0));
        Bitmap cropped = editor.cropToAlpha(text);
        assertEquals(50, cropped.getWidth());
        assertEquals(30, cropped.getHeight());
        assertEquals(Color.BLUE, cropped.getPixel(0, 0));

        // Marking both corners stretches the box to the whole 100x40 bitmap.
        text.setPixel(0, 0, Color.BLUE);
        text.setPixel(99, 39, Color.BLUE);
        assertEquals(100, editor.cropToAlpha(text).getWidth());
        assertEquals(40, editor.cropToAlpha(text).getHeight());
    }
}
