/*
 * Tests for stickers and text in MainActivity's edit frame. addSticker picks from the 27-item
 * sticker grid and returns the new ImageSticker, which is the frame's last child. The touch helper
 * sends single-pointer events in the sticker's own coordinates, and its boolean result shows
 * whether the sticker took the touch; the tests use this to probe selecting, deleting, dragging
 * and scaling. The text tests drive the text dialog's font, colour and alignment controls and
 * check that the static textBitmap is cropped to the glyphs.
 */
package jsk.studio.photoblender.Activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jsk.studio.photoblender.R;
import jsk.studio.photoblender.TextSticker;
import jsk.studio.photoblender.sticker.ImageSticker;

import static jsk.studio.photoblender.TestApp.galleryPhoto;
import static jsk.studio.photoblender.TestApp.openEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTextTest {

    /**
     * Down time and event time are both now, meta state is 0. The result is dispatchTouchEvent's:
     * true only when the view consumed the event.
     */
    private static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static ImageSticker addSticker(MainActivity editor, int position) {
        editor.stickerButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.stickerGridView);
        // The grid must list all 27 stickers. Clicking an item closes the dialog, and idling lets
        // the new sticker lay out so that its size is known.
        assertEquals(27, grid.getAdapter().getCount());
        grid.performItemClick(null, position, position);
        assertFalse(dialog.isShowing());
        ShadowLooper.idleMainLooper();
        return (ImageSticker) editor.editFrame.getChildAt(editor.editFrame.getChildCount() - 1);
    }

    @Test
    public void stickerTapAddsStickerInEditModeThatItsHandleDeletes() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(20, 20, Color.RED));
        ImageSticker first = addSticker(editor, 2);
        assertSame(first, MainActivity.currentImageSticker);
        assertEquals(1, editor.imageStickerViews.size());

        // s1..s27 are 48 px squares, centred in the frame: the delete handle is the top-left corner.
        float left = (first.getWidth() - 48) / 2f;
        float top = (first.getHeight() - 48) / 2f;
        ImageSticker second = addSticker(editor, 5);
        assertSame(second, MainActivity.currentImageSticker);

        // The first is out of edit mode, so its corner only selects it again; then it deletes it.
        assertTrue(touch(first, MotionEvent.ACTION_DOWN, left, top));
        assertSame(first, MainActivity.currentImageSticker);
        assertEquals(2, editor.imageStickerViews.size());
        assertTrue(touch(first, MotionEvent.ACTION_DOWN, left, top));
        assertEquals(1, editor.imageStickerViews.size());
        assertEquals(-1, editor.editFrame.indexOfChild(first));
    }

    @Test
    public void stickerTouchDragsInsideAndPassesOutside() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(20, 20, Color.RED));
        ImageSticker sticker = addSticker(editor, 0);
        float centreX = sticker.getWidth() / 2f;
        float centreY = sticker.getHeight() / 2f;

        // 40 px right of centre lies outside the 24 px half-size of the 48 px sticker, so the
        // touch is not taken.
        assertFalse(touch(sticker, MotionEvent.ACTION_DOWN, centreX + 40, centreY));
        assertTrue(touch(sticker, MotionEvent.ACTION_DOWN, centreX, centreY));
        // Down at the centre, then move and up 40 px right, drags the sticker 40 px.
        touch(sticker, MotionEvent.ACTION_MOVE, centreX + 40, centreY);
        touch(sticker, MotionEvent.ACTION_UP, centreX + 40, centreY);
        // Dragged 40 px right: the old centre is now outside it, the new one inside.
        assertFalse(touch(sticker, MotionEvent.ACTION_DOWN, centreX - 20, centreY));
        assertTrue(touch(sticker, MotionEvent.ACTION_DOWN, centreX + 40, centreY));
        touch(sticker, MotionEvent.ACTION_UP, centreX + 40, centreY);

        // The bottom-right handle, drawn out to twice its distance from the centre, doubles it.
        float corner = 24;
        assertTrue(touch(sticker, MotionEvent.ACTION_DOWN, centreX + 40 + corner, centreY + corner));
        touch(sticker, MotionEvent.ACTION_MOVE, centreX + 40 + 2 * corner, centreY + 2 * corner);
        touch(sticker, MotionEvent.ACTION_UP, centreX + 40 + 2 * corner, centreY + 2 * corner);
        // After doubling, the half-size is 48. A point 24 + 20 = 44 px right of the new centre is
        // now inside; before scaling it would have been outside the 24 px half-size.
        assertTrue(touch(sticker, MotionEvent.ACTION_DOWN, centreX + 40 + corner + 20, centreY));
    }

    @Test
    public void textDialogSetsFontColourAlignmentAndAddsCroppedTextSticker() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(20, 20, Color.RED));
        editor.textButton.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edittext);
        input.setText("Hi");

        Typeface before = input.getTypeface();
        ((GridView) dialog.findViewById(R.id.gvfontlist)).performItemClick(null, 1, 1);
        assertNotEquals(before, input.getTypeface());
        ((GridView) dialog.findViewById(R.id.gvcolorlist)).performItemClick(null, 0, 0);
        assertEquals(Color.RED, input.getCurrentTextColor());

        View gravity = dialog.findViewById(R.id.iv_gravity);
        // Each tap steps the alignment right, then left, then centre. Masking with
        // HORIZONTAL_GRAVITY_MASK drops any vertical gravity bits before comparing.
        int[] cycle = {Gravity.RIGHT, Gravity.LEFT, Gravity.CENTER_HORIZONTAL};
        for (int expected : cycle) {
            gravity.performClick();
            assertEquals(expected, input.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }

        dialog.findViewById(R.id.iv_done).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, editor.textStickerViews.size());
        assertTrue(editor.editFrame.getChildAt(editor.editFrame.getChildCount() - 1) instanceof TextSticker);
        // Cropped to the glyphs.
        int width = dialog.findViewById(R.id.txtEnteredText).getWidth();
        assertTrue(MainActivity.textBitmap.getWidth() < width / 2);
        assertTrue(MainActivity.textBitmap.getHeight() > 10);
    }

    @Test
    public void emptyTextShowsToastAndAddsNothing() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(20, 20, Color.RED));
        editor.textButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Done with no text entered shows a toast and leaves the dialog open, with no text sticker
        // added.
        dialog.findViewById(R.id.iv_done).performClick();
        assertEquals("Text is empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, editor.textStickerViews.size());
    }
}
