/*
 * Describes one image load: source URL, target size and the ImageView to fill, with hooks a
 * subclass implements for each load state. The view is held weakly, so a pending load does not
 * keep it alive, and getImageView may return null.
 */
package fr.daldetro.agenda2;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public abstract class DrawableCallback {

    protected WeakReference<ImageView> imageReference;

    protected String url;

    protected int width;

    protected int height;

    protected String id;

    protected boolean busy;

    public DrawableCallback(ImageView imageView, String url, int width, int height, boolean busy) {
        imageReference = new WeakReference<ImageView>(imageView);
        this.url = url;
        this.width = width;
        this.height = height;
        this.busy = busy;
        // A key built from URL and size: "a.png" at 100 by 50 gives "a.png_100_50".
        this.id = url + "_" + width + "_" + height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public abstract void error();
    
    public abstract void loaded(Drawable drawable);

    public abstract void loading();

    public abstract void waiting();
    
    public boolean isBusy() {
        return busy;
    }

    public ImageView getImageView() {
        return imageReference.get();
    }

}
