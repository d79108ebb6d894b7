/*
 * An ImageItem with no added state. ImageResourceAdapter accepts only lists of this type.
 */
package jsk.studio.photoblender.model;

public class OverlayItem extends ImageItem {

    public OverlayItem(int thumbId, int imageId) {
        super(thumbId, imageId);
    }
}
