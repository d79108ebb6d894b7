/*
 * Adds no drawing of its own. It is an ImageSticker whose listener interface works with
 * TextSticker. setOperationListener wraps the caller's listener in an
 * ImageSticker.OperationListener and casts the sticker back on each call.
 */
package jsk.studio.photoblender;

import android.content.Context;

import jsk.studio.photoblender.sticker.ImageSticker;

/**
 * A text, drawn into a bitmap, laid over the editor. It behaves as an ImageSticker; its listener
 * is given the TextSticker itself.
 */
public class TextSticker extends ImageSticker {

    public interface OperationListener {
        void onDeleteClick();

        void onEdit(TextSticker sticker);

        void onTop(TextSticker sticker);
    }

    public TextSticker(Context context) {
        super(context);
    }

    public void setOperationListener(final OperationListener listener) {
        super.setOperationListener(new ImageSticker.OperationListener() {
            @Override
            public void onDeleteClick() {
                listener.onDeleteClick();
            }

            @Override
            public void onEdit(ImageSticker sticker) {
                // The cast holds because the wrapper is set on this TextSticker, and ImageSticker
                // passes itself to its listener.
                listener.onEdit((TextSticker) sticker);
            }

            @Override
            public void onTop(ImageSticker sticker) {
                listener.onTop((TextSticker) sticker);
            }
        });
    }
}
