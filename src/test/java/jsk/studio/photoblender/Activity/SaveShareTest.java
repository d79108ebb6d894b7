/*
 * Tests saving and sharing in the editor. savedEditor opens MainActivity on a plain red photo,
 * adds the first sticker and a "Hello" text, and presses save. The tests then check that the saved
 * JPEG sits in the "Photo Blender" folder at the edit frame's size and holds the expected layers,
 * and that ShareActivity opens. A blocked folder must give a toast and no share screen, and the
 * share button must send the file through a chooser.
 */
package jsk.studio.photoblender.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jsk.studio.photoblender.R;

import static jsk.studio.photoblender.TestApp.galleryPhoto;
import static jsk.studio.photoblender.TestApp.openEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    /**
     * Compares RGB channels within a tolerance of 12 each to allow for JPEG loss, ignoring alpha.
     * With an expected red of 255, an actual 245 passes (difference 10) and 243 fails (difference
     * 12).
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12 && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    /** An editor with a photo, a sticker and a text, saved. */
    private static MainActivity savedEditor() throws Exception {
        MainActivity editor = openEditor(galleryPhoto(60, 60, Color.RED));
        editor.stickerButton.performClick();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.stickerGridView)).performItemClick(null, 0, 0);
        editor.textButton.performClick();
        // Idling lets the text dialog show before it is fetched as the latest dialog.
        ShadowLooper.idleMainLooper();
        Dialog text = ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.edittext)).setText("Hello");
        text.findViewById(R.id.iv_done).performClick();
        // Idling after done lets the text sticker reach the frame before the save renders it.
        ShadowLooper.idleMainLooper();
        editor.saveButton.performClick();
        return editor;
    }

    @Test
    public void saveWritesTheFrameAsJpegAndOpensTheShareScreen() throws Exception {
        MainActivity editor = savedEditor();

        // The save records the written file's path in the static savedImagePath.
        File saved = new File(MainActivity.savedImagePath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Photo Blender"), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpg"));
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        // The image matches the frame in size, so pixel coordinates below map straight onto the
        // frame.
        assertEquals(editor.editFrame.getWidth(), image.getWidth());
        assertEquals(editor.editFrame.getHeight(), image.getHeight());
        // The photo layer at the top-left, the white frame beside it, the sticker (s1) in the middle,
        // below the white text.
        assertTrue(near(Color.RED, image.getPixel(30, 30)));
        assertTrue(near(Color.WHITE, image.getPixel(image.getWidth() - 5, 30)));
        // (24, 24) is the centre of the 48 px s1 drawable. The frame is sampled 20 px below its
        // centre, still within the sticker's 24 px half-size.
        int s1 = BitmapFactory.decodeResource(editor.getResources(), R.drawable.s1).getPixel(24, 24);
        assertTrue(near(s1, image.getPixel(image.getWidth() / 2, image.getHeight() / 2 + 20)));

        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        ShareActivity shareScreen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // The share screen shows the saved image as a bitmap, whose width must match the file's.
        Bitmap shown = ((BitmapDrawable) ((ImageView) shareScreen.findViewById(R.id.imgSaved)).getDrawable()).getBitmap();
        assertEquals(image.getWidth(), shown.getWidth());
    }

    @Test
    public void aSaveThatCannotWriteStaysInTheEditor() throws Exception {
        // A file stands where the "Photo Blender" folder belongs, so the image can't be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Photo Blender").createNewFile());
        MainActivity editor = savedEditor();
        assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast());
        // No share screen: the last screen started is still the gallery pick that opened the editor.
        assertEquals(Intent.ACTION_PICK, shadowOf(editor).getNextStartedActivity().getAction());
    }

    @Test
    public void shareSendsTheSavedJpeg() throws Exception {
        MainActivity editor = savedEditor();
        // The share screen is built from the intent the save started.
        ShareActivity shareScreen = Robolectric.buildActivity(ShareActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        shareScreen.findViewById(R.id.btnShare).performClick();

        Intent chooser = shadowOf(shareScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream is a file URI of the same path the save recorded.
        assertEquals(Uri.fromFile(new File(MainActivity.savedImagePath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
