package fr.daldetro.agenda2;

import android.graphics.drawable.Drawable;

/**
 * Store drawable object used to pass drawable to DrawableHandler
 * @see DrawableHandler
 */
class DrawableObject {
    /**
     * Drawable
     */
    Drawable drawable;
    
    /**
     * Callback used to apply drawable
     */
    DrawableCallback callback;
    
    /**
     * Constructor
     * @param drawable The drawable
     * @param callback The callback used to apply drawable
     */
    public DrawableObject(Drawable drawable, DrawableCallback callback) {
        // Both travel together so a single handler message carries the drawable and the callback
        // that applies it.
        this.drawable = drawable;
        this.callback = callback;
    }
}
