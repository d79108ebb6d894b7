/*
 * Draws one bitmap through a Matrix that holds its whole placement: translation, scale and
 * rotation. Corners are mapped forward through the matrix for the frame and handles, and touch
 * points are mapped back through its inverse to test whether they hit the picture. The down event
 * picks a mode for the whole gesture, and each move changes the matrix by the step since the
 * previous event. The code assumes a bitmap is set before first layout and a listener before the
 * first touch.
 */
package jsk.studio.photoblender.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A picture laid over the editor. In edit mode it is drawn in a frame, with a delete handle on its
 * top-left corner and a scale/rotate handle on its bottom-right corner. A touch inside the picture
 * selects and drags it; a touch anywhere else is left to the views below.
 */
public class ImageSticker extends View {

    public interface OperationListener {
        void onDeleteClick();

        void onEdit(ImageSticker sticker);

        void onTop(ImageSticker sticker);
    }

    /**
     * Gesture modes. One is picked on ACTION_DOWN and kept until up or cancel.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int SCALE = 2;

    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private boolean inEdit;
    private OperationListener operationListener;
    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both the drawn size and the hit radius of the handles: 14 dp, so 28 px at density 2.
     */
    private float handleRadius;
    private int mode = NONE;
    /**
     * Previous touch position in view coordinates. It is stored after every event, the down
     * included, so the first move measures from where the finger landed.
     */
    private float lastX;
    private float lastY;

    public ImageSticker(Context context) {
        super(context);
        handleRadius = 14 * getResources().getDisplayMetrics().density;
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageResource(int resId) {
        setBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Redraws but leaves the matrix alone, so a bitmap of another size keeps the old
        // placement.
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Placed once, centred and shrunk to fit, when the view first gets its size.
        if (oldw == 0 && oldh == 0) {
            // A 400x200 bitmap in a 200x300 view gives min(1, 0.5, 1.5) = 0.5, then offsets (200 -
            // 200) / 2 = 0 and (300 - 100) / 2 = 100. A bitmap smaller than the view keeps scale
            // 1.
            float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight()));
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
        }
    }

    // Top-left, top-right, bottom-right and bottom-left corners of the picture on the view.
    private float[] corners() {
        // Stored as x,y pairs so one mapPoints call transforms all four corners.
        float[] points = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, null);
        if (inEdit) {
            float[] c = corners();
            framePaint.setColor(Color.WHITE);
            // Joins each corner to the next. The % 8 wraps the last corner back to the first.
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], framePaint);
            }
            framePaint.setColor(Color.RED);
            canvas.drawCircle(c[0], c[1], handleRadius, framePaint);
            framePaint.setColor(Color.BLUE);
            canvas.drawCircle(c[4], c[5], handleRadius, framePaint);
        }
    }

    private boolean onHandle(float x, float y, float[] c, int corner) {
        // Handles count only in edit mode. Outside it, a touch on a corner falls through to the
        // inside test.
        return inEdit && Math.hypot(x - c[corner], y - c[corner + 1]) <= handleRadius;
    }

    private boolean inside(float x, float y) {
        // The inverse maps view coordinates back to bitmap pixels, so the hit test is a plain
        // rectangle check however the picture is turned.
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float[] c = corners();
        // The midpoint of two opposite corners is the picture's centre under any scale, rotation
        // and translation the matrix holds.
        float centreX = (c[0] + c[4]) / 2;
        float centreY = (c[1] + c[5]) / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Delete is tested first, then the scale handle, then the picture, so where a
                // handle overlaps the picture the handle wins.
                if (onHandle(x, y, c, 0)) {
                    mode = NONE;
                    // NONE makes the moves of this gesture change nothing.
                    operationListener.onDeleteClick();
                } else if (onHandle(x, y, c, 4)) {
                    mode = SCALE;
                } else if (inside(x, y)) {
                    mode = DRAG;
                    operationListener.onEdit(this);
                } else {
                    // Refusing the down means the rest of this gesture is not delivered here and
                    // goes to the views below.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == SCALE) {
                    // The bottom-right handle follows the finger: the picture turns and grows
                    // around its centre.
                    float scale = (float) (Math.hypot(x - centreX, y - centreY) / Math.hypot(lastX - centreX, lastY - centreY));
                    // With the centre at (100,100), a finger moving from (150,100) to (100,200)
                    // gives scale 100 / 50 = 2 and turn 90 - 0 = 90 degrees.
                    float turn = (float) Math.toDegrees(Math.atan2(y - centreY, x - centreX) - Math.atan2(lastY - centreY, lastX - centreX));
                    // Both steps work about the centre, which neither of them moves, so the
                    // picture stays centred in place.
                    matrix.postScale(scale, scale, centreX, centreY);
                    matrix.postRotate(turn, centreX, centreY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        // Stored for every action, so the next move's step and angle start from this event.
        lastX = x;
        lastY = y;
        // Once the down is accepted, every later event of the gesture is consumed.
        return true;
    }
}
