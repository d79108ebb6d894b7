/*
 * Moves, scales and rotates the view it is attached to, and on each first touch makes its index
 * the current one in MainActivity. Finger positions are converted into the parent's coordinates,
 * so a drag is measured against something that does not move with the view. When the second finger
 * lands, the distance, angle, scale and rotation are recorded. Each later move sets scale and
 * rotation against those starting values rather than adding up small changes.
 */
package jsk.studio.photoblender.MultiTouch;

import android.view.MotionEvent;
import android.view.View;

import jsk.studio.photoblender.Activity.MainActivity;

/**
 * Touch handling of one photo layer: a touch selects the layer's index in MainActivity, one finger
 * moves the view, two fingers scale and rotate it around its centre.
 */
public class TouchListener implements View.OnTouchListener {
    private int index;
    /**
     * Last finger position in parent coordinates. It is replaced on every one-finger move, so the
     * translation grows by the step since the previous event.
     */
    private float[] last;
    private float startDistance;
    private float startAngle;
    private float startScale;
    private float startRotation;

    public TouchListener(int index) {
        this.index = index;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                MainActivity.setCurrentIndex(index);
                last = inParent(v, event, 0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Baseline for the pinch. Scale and rotation during the gesture are computed
                // against these values, so rounding does not build up.
                float[] start = span(v, event);
                startDistance = start[0];
                startAngle = start[1];
                startScale = v.getScaleX();
                startRotation = v.getRotation();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down carries on the move.
                last = inParent(v, event, event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float[] now = span(v, event);
                    // In the parent's space, fingers starting 20 apart at scale 1 and now 40 apart
                    // give 1 * 40 / 20 = 2. The same value goes to both axes, so the aspect ratio
                    // stays.
                    float scale = startScale * now[0] / startDistance;
                    v.setScaleX(scale);
                    v.setScaleY(scale);
                    // Adds the angle change to the rotation at the start: fingers turning from 0
                    // to 90 degrees add 90.
                    v.setRotation(startRotation + now[1] - startAngle);
                } else {
                    float[] point = inParent(v, event, 0);
                    v.setTranslationX(v.getTranslationX() + point[0] - last[0]);
                    v.setTranslationY(v.getTranslationY() + point[1] - last[1]);
                    last = point;
                }
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    // A pointer's position in the parent's coordinates, which don't change as the view moves.
    private static float[] inParent(View v, MotionEvent event, int pointer) {
        float[] point = {event.getX(pointer), event.getY(pointer)};
        // getMatrix holds the view's translation, scale and rotation about its pivot, so mapping
        // through it and adding left and top gives the parent's coordinates.
        v.getMatrix().mapPoints(point);
        point[0] += v.getLeft();
        point[1] += v.getTop();
        return point;
    }

    // Distance and angle in degrees from the first finger to the second.
    private static float[] span(View v, MotionEvent event) {
        float[] a = inParent(v, event, 0);
        float[] b = inParent(v, event, 1);
        return new float[]{(float) Math.hypot(b[0] - a[0], b[1] - a[1]),
                (float) Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]))};
    }
}
