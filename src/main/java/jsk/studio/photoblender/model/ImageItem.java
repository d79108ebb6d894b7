/*
 * Holds two drawable ids fixed at construction. Only the thumbnail id has a getter, which the
 * adapters use to build their lists.
 */
package jsk.studio.photoblender.model;

/**
 * A drawable choice in a list: the thumbnail shown in the list and the image it stands for.
 */
public class ImageItem {
    private int thumbId;
    private int imageId;

    public ImageItem(int thumbId, int imageId) {
        this.thumbId = thumbId;
        this.imageId = imageId;
    }

    public int getThumbId() {
        return thumbId;
    }
}
